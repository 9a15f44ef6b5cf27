/*
 * Box of left, top, width and height used by selection previews and their bounds.
 */
package com.dorralin.moji.ui

data class ReaderSelectionRect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
)
