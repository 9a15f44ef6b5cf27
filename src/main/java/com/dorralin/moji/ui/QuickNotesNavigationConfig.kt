/*
 * Holds the quick-notes navigation's current filter, counts, tag pairs and selected tags, plus
 * callbacks for changing filter and tag selection.
 */
package com.dorralin.moji.ui

import kotlin.Pair

data class QuickNotesNavigationConfig(
    val filter: QuickNoteFilter,
    val totalCount: Int,
    val deletedCount: Int,
    val tags: List<Pair<String, Int>>,
    val selectedTags: List<String>,
    val onSelectFilter: (QuickNoteFilter) -> Unit,
    val onToggleTag: (String) -> Unit,
    val onClearTags: () -> Unit
)
