/*
 * Immutable prompt data for a clip change: clip id, reason, text lengths and similarity, all zero
 * by default.
 */
package com.dorralin.moji

import com.dorralin.moji.data.ClipChangeReason

data class ReclipPrompt(
    val clipId: String,
    val reason: ClipChangeReason,
    val oldTextLength: Int = 0,
    val newTextLength: Int = 0,
    val similarity: Double = 0.0
)
