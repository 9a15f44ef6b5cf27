/*
 * Describes one previewable image by URL, with optional text and natural size.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.Immutable

@Immutable
data class ImagePreviewItem(
    val url: String,
    val alt: String = "",
    val title: String = "",
    val naturalWidth: Int = 0,
    val naturalHeight: Int = 0
)
