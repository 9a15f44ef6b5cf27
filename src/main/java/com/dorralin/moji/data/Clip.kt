/*
 * A stored web clip: the article as captured, its metadata, organisation fields, timestamps and an
 * optional deletedAt, as the clips table holds them.
 */
package com.dorralin.moji.data

data class Clip(
    val id: String,
    val url: String,
    val title: String,
    val author: String? = null,
    val source: String? = null,
    val content: String,
    val excerpt: String? = null,
    val cover: String? = null,
    val favicon: String? = null,
    val canonicalUrl: String? = null,
    val siteName: String? = null,
    val language: String? = null,
    val publishedAt: Long? = null,
    val captureReport: CaptureReport? = null,
    val memo: String? = null,
    val savedAt: Long,
    val tags: List<String> = emptyList(),
    val category: String? = null,
    val starred: Boolean = false,
    val ord: Long? = null,
    val deletedAt: Long? = null,
    val updatedAt: Long = savedAt,
)
