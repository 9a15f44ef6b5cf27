package com.dorralin.moji.data

/**
 * One stored row of the search index: the searchable fields of a clip or note as plain text.
 */
internal data class IndexedDocument(
    val key: String,
    val kind: ContentKind,
    val title: String,
    val excerpt: String,
    val body: String,
    val source: String,
    val category: String,
    val tags: String,
    val url: String,
    val timestamp: Long
)
