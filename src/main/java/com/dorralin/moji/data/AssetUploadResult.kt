/*
 * Counts failed and pending asset uploads, plus a completion flag.
 */
package com.dorralin.moji.data

internal data class AssetUploadResult(
    val failures: Int,
    val pending: Int,
    val complete: Boolean,
)
