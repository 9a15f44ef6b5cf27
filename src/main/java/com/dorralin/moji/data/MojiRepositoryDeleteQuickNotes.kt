package com.dorralin.moji.data

/**
 * Unknown ids are skipped; each found note gets one shared updatedAt and deletedAt.
 */
internal suspend fun MojiRepository.deleteQuickNotes(ids: Collection<String>) {
    val now = System.currentTimeMillis()
    ids.forEach { id ->
        database.getQuickNote(id)?.let { note ->
            val deleted = note.copy(updatedAt = now, deletedAt = now)
            database.insertQuickNote(deleted)
            webDavSync.journal().recordQuickNote(deleted)
        }
    }
}
