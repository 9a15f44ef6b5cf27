/*
 * A stored note with its text, tags, an optional category, timestamps, a star flag, an optional
 * ord and a nullable deletedAt.
 */
package com.dorralin.moji.data

data class Note(
    val id: String,
    val title: String,
    val body: String,
    val tags: List<String>,
    val category: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val starred: Boolean = false,
    val ord: Long? = null,
    val deletedAt: Long? = null,
)
