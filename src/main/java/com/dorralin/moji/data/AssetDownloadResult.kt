/*
 * Counts downloaded, unavailable and deferred assets, plus a completion flag.
 */
package com.dorralin.moji.data

internal data class AssetDownloadResult(
    val downloaded: Int,
    val unavailable: Int,
    val deferred: Int,
    val complete: Boolean,
)
