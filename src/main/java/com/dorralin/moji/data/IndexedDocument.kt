package com.dorralin.moji.data

/**
 * Private at top level, so only code in this file can use it.
 */
private data class IndexedDocument(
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
