/*
 * An editable annotation on a clip, with quoted text, an optional note, a color and a position.
 */
package com.dorralin.moji

data class ClipAnnotationDraft(
    val id: String,
    val quote: String,
    val note: String?,
    val color: String,
    val position: Int
)
