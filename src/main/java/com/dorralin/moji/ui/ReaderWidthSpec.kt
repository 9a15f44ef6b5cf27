/*
 * Pairs a reader width percentage with an upper width limit in pixels.
 */
package com.dorralin.moji.ui

data class ReaderWidthSpec(val percent: Int, val maxWidthPx: Int)
