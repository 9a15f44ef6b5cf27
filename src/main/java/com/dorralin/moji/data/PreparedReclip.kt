/*
 * Groups a current clip with a draft and a change assessment for that draft.
 */
package com.dorralin.moji.data

internal data class PreparedReclip(
    val current: Clip,
    val draft: ClipDraft,
    val assessment: ClipChangeAssessment
)
