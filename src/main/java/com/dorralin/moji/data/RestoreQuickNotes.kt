package com.dorralin.moji.data

/**
 * Ids that restore nothing are skipped and not journaled, so the result can be shorter than ids.
 */
suspend fun MojiRepository.restoreQuickNotes(ids: Collection<String>): List<QuickNote> =
    ids.mapNotNull { database.restoreQuickNote(it)?.also(webDavSync.journal()::recordQuickNote) }
