package com.dorralin.moji.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MojiRepository.createNote(
    title: String,
    body: String,
    category: String?,
    tags: List<String>
): ContentItem = withContext(Dispatchers.IO) {
    val now = System.currentTimeMillis()
    val normalizedCategory = canonicalOrganizationName(category)
    val normalizedTags = canonicalTags(tags)
    // A blank title becomes "新建笔记", and a body that sanitizes to blank becomes an empty paragraph.
    val note = Note(
        id = UUID.randomUUID().toString(),
        title = normalizeNoteTitle(title).ifBlank { "新建笔记" },
        bodyHtml = ContentHtmlSanitizer.sanitize(body, fallbackToEscapedText = true).ifBlank { "<p></p>" },
        category = normalizedCategory,
        tags = normalizedTags,
        createdAt = now,
        updatedAt = now
    )
    // The category is stored and journaled before the note that refers to it.
    normalizedCategory?.let { database.insertCategory(it); webDavSync.journal().recordCategory(it) }
    database.insertNote(note)
    webDavSync.journal().recordNote(note)
    invalidateSearchIndex()
    database.contentItem(ContentKind.NOTE, note.id) ?: error("笔记创建失败")
}
