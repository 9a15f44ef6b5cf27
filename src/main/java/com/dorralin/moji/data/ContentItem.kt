/*
 * Describes one stored clip or note with its text, HTML body, tags, category, timestamps and star
 * flag, plus optional search, annotation and trash data.
 */
package com.dorralin.moji.data

data class ContentItem(
    val id: String,
    val kind: ContentKind,
    val title: String,
    val excerpt: String,
    val contentHtml: String,
    val source: String?,
    val tags: List<String>,
    val category: String?,
    val timestamp: Long,
    val createdAt: Long = timestamp,
    val updatedAt: Long = timestamp,
    val starred: Boolean = false,
    val ord: Long? = null,
    val url: String? = null,
    val searchMatch: SearchMatch? = null,
    val needsRecapture: Boolean = false,
    val memo: String? = null,
    val annotations: List<AnnotationRecord> = emptyList(),
    val deletedAt: Long? = null,
    val author: String? = null,
    val publishedAt: Long? = null
)
