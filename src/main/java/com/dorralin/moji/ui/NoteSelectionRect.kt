/*
 * Holds a selection rectangle as float left, top, width and height values.
 */
package com.dorralin.moji.ui

internal data class NoteSelectionRect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
)
