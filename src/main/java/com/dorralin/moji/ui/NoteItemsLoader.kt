/*
 * Loads every content item from the repository database, then filters in memory to keep only notes
 * that have no deletion timestamp.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind

internal suspend fun loadNoteItems(viewModel: MojiViewModel): List<ContentItem> {
    return viewModel.repository.database.contentItems().filter { it.kind == ContentKind.NOTE && it.deletedAt == null }
}
