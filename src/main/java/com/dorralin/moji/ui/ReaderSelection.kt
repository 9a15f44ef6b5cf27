package com.dorralin.moji.ui

/**
 * Equality compares every field; annotationId is null unless a caller passes one.
 */
data class ReaderSelection(
    val quote: String,
    val position: Int,
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    val annotationId: String? = null
)
