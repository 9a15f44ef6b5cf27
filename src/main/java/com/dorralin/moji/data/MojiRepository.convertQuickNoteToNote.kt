package com.dorralin.moji.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MojiRepository.convertQuickNoteToNote(
    content: String,
    id: String?,
    contentHtml: String?,
    tags: List<String>? = null,
    pinned: Boolean = false
): ContentItem = withContext(Dispatchers.IO) {
    val normalizedContent = content.trim()
    require(normalizedContent.isNotBlank()) { "小记内容不能为空" }
    val source = id?.let { database.getQuickNote(it) }
    // A missing source (null id or unknown id) passes. Only a source already in the trash is
    // refused.
    require(source?.deletedAt == null) { "回收站中的小记不能转换" }
    val now = System.currentTimeMillis()
    // Explicit HTML wins, and blank HTML becomes null. Otherwise the stored HTML is kept only if
    // the text is unchanged, since edited text would no longer match it.
    val nextHtml = if (contentHtml != null) {
        contentHtml.trim().takeIf { it.isNotEmpty() }
    } else {
        source?.contentHtml?.takeIf { normalizedContent == source.content }
    }
    val nextTags = normalizeQuickNoteTags(tags ?: source?.tags.orEmpty())
    // The quick note is trashed (deletedAt = now) by the conversion. Without a source, a new one
    // is created already trashed.
    val nextQuickNote = source?.copy(
        content = normalizedContent,
        contentHtml = nextHtml,
        tags = nextTags,
        pinned = pinned,
        updatedAt = now,
        deletedAt = now
    ) ?: QuickNote(
        id = UUID.randomUUID().toString(),
        content = normalizedContent,
        contentHtml = nextHtml,
        tags = nextTags,
        createdAt = now,
        updatedAt = now,
        pinned = pinned,
        deletedAt = now
    )
    // CRLF and lone CR become LF so lines split the same on every platform.
    val lines = normalizedContent.replace("\r\n", "\n").replace('\r', '\n').split('\n')
    // The title is the first non-blank line, at most 80 characters. The note keeps the quick
    // note's createdAt.
    val note = Note(
        id = UUID.randomUUID().toString(),
        title = lines.firstOrNull { it.isNotBlank() }?.trim()?.take(80) ?: "无标题笔记",
        bodyHtml = nextHtml ?: lines.joinToString("") { line ->
            if (line.isBlank()) "<p><br></p>" else "<p>${escapeHtml(line)}</p>"
        },
        tags = emptyList(),
        category = null,
        createdAt = nextQuickNote.createdAt,
        updatedAt = now
    )
    // The note, the quick note and the journal entry commit together or not at all.
    database.write {
        beginTransaction()
        try {
            database.insertNote(this, note)
            database.insertQuickNote(this, nextQuickNote)
            webDavSync.journal().recordNoteConversionInTransaction(this, note, nextQuickNote)
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }
    invalidateSearchIndex()
    database.contentItem(ContentKind.NOTE, note.id) ?: error("转换后的笔记不可用")
}
