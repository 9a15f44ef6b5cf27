/*
 * Tracks a preview image as loading, failed, or decoded and ready.
 */
package com.dorralin.moji.ui

import android.graphics.Bitmap

internal sealed interface ImagePreviewState {
    data object Loading : ImagePreviewState

    /**
     * Generated equality compares bytes by array reference, not content.
     */
    data class Ready(
        val bytes: ByteArray,
        val bitmap: Bitmap,
        val mime: String,
        val fileName: String
    ) : ImagePreviewState

    data object Failed : ImagePreviewState
}
