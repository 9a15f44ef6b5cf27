package com.dorralin.moji.data

/**
 * Each deletion is journaled for sync. The index is invalidated once, even for empty ids.
 */
suspend fun MojiRepository.permanentlyDeleteQuickNotes(ids: Collection<String>) {
    ids.forEach { id ->
        database.deleteQuickNote(id)
        webDavSync.journal().recordDelete("quickNote", id)
    }
    invalidateSearchIndex()
}
