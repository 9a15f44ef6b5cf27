/*
 * Groups selection rectangles with the cursor coordinates passed in alongside them.
 */
package com.dorralin.moji.ui

data class ReaderSelectionPreview(
    val rects: List<ReaderSelectionRect>,
    val cursorX: Float,
    val cursorY: Float
)
