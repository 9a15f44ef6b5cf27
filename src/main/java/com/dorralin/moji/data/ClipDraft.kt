/*
 * Holds one clip's fields: url, title and content are required, while the last six may be omitted
 * and default to null or an empty list.
 */
package com.dorralin.moji.data

data class ClipDraft(
    val url: String,
    val title: String,
    val author: String?,
    val source: String?,
    val content: String,
    val excerpt: String?,
    val cover: String?,
    val favicon: String?,
    val canonicalUrl: String? = null,
    val siteName: String? = null,
    val language: String? = null,
    val publishedAt: Long? = null,
    val captureReport: CaptureReport? = null,
    val assets: List<ContentAssetRef> = emptyList()
)
