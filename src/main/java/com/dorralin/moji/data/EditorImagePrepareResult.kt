/*
 * Result of preparing an editor image: a ready image, an unsupported format, or failed
 * compression.
 */
package com.dorralin.moji.data

sealed interface EditorImagePrepareResult {
    data class Ready(val image: PreparedEditorImage) : EditorImagePrepareResult
    data object UnsupportedFormat : EditorImagePrepareResult
    data object CompressionFailed : EditorImagePrepareResult
}
