package com.dorralin.moji.data

import java.util.UUID

suspend fun MojiRepository.saveQuickNote(id: String?, content: String, contentHtml: String?, pinned: Boolean, tags: List<String>? = null): QuickNote {
    // An unknown or null id creates a note with a fresh UUID.
    val current = id?.let { database.getQuickNote(it) }
    val now = System.currentTimeMillis()
    val cleanContent = content.trim()
    // With no HTML given, existing HTML is kept only while the plain text is unchanged. Blank HTML
    // becomes null.
    val cleanHtml = if (contentHtml != null) contentHtml.trim().takeIf { it.isNotEmpty() } else current?.takeIf { it.content == cleanContent }?.contentHtml
    val note = QuickNote(
        id = current?.id ?: UUID.randomUUID().toString(),
        content = cleanContent,
        createdAt = current?.createdAt ?: now,
        updatedAt = now,
        pinned = pinned,
        contentHtml = cleanHtml,
        tags = normalizeQuickNoteTags(tags ?: current?.tags.orEmpty())
    )
    // Checked on trimmed content before anything is stored or journaled.
    require(note.content.isNotBlank()) { "小记内容不能为空" }
    database.insertQuickNote(note)
    webDavSync.journal().recordQuickNote(note)
    return note
}
