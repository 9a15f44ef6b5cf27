package com.dorralin.moji.data

/**
 * Soft delete: the row is kept with deletedAt set and journaled for sync. Throws if the id is
 * unknown.
 */
internal suspend fun MojiRepository.deleteContent(
    kind: ContentKind,
    id: String,
): ContentItem {
    val now = System.currentTimeMillis()
    when (kind) {
        ContentKind.CLIP -> {
            val clip = database.getClip(id) ?: error("剪藏不存在")
            clip.copy(
                deletedAt = now,
                updatedAt = nextClipUpdatedAt(clip.savedAt, clip.updatedAt, now),
            ).also {
                database.insertClip(it)
                webDavSync.journal().recordClip(it)
            }
        }

        ContentKind.NOTE -> {
            val note = database.getNote(id) ?: error("笔记不存在")
            note.copy(deletedAt = now).also {
                database.insertNote(it)
                webDavSync.journal().recordNote(it)
            }
        }
    }
    invalidateSearchIndex()
    // Re-reads the stored row, so the caller gets what was actually written.
    return database.contentItem(kind, id) ?: error("内容不存在")
}
