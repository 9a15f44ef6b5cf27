/*
 * Groups the images to preview with the index shown first, defaulting to zero.
 */
package com.dorralin.moji.ui

data class ImagePreviewRequest(
    val items: List<ImagePreviewItem>,
    val initialIndex: Int = 0
)
