/*
 * Describes one content asset by hash, MIME type, extension, size, URL and role, with an optional
 * sourceUrl.
 */
package com.dorralin.moji.data

data class ContentAssetRef(
    val hash: String,
    val mime: String,
    val ext: String,
    val size: Long,
    val url: String,
    val role: String,
    val sourceUrl: String? = null
)
