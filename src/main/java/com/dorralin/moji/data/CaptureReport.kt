package com.dorralin.moji.data

/**
 * Nothing here checks savedImages and failedImages against totalImages.
 */
data class CaptureReport(
    val status: String,
    val capturedAt: Long,
    val textLength: Int,
    val totalImages: Int,
    val savedImages: Int,
    val failedImages: Int,
    val warnings: List<String>,
)
