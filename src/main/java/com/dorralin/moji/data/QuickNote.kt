/*
 * Holds a note's text, optional HTML form, timestamps, pin flag, tags and optional deletion time.
 */
package com.dorralin.moji.data

data class QuickNote(
    val id: String,
    val content: String,
    val createdAt: Long,
    val updatedAt: Long,
    val pinned: Boolean,
    val deletedAt: Long? = null,
    val contentHtml: String? = null,
    val tags: List<String> = emptyList()
)
