/*
 * Renders one quick note as a card in a lazy grid and routes its gestures. invoke looks the note
 * up by index and draws it with the current query. Even indexes tilt by -0.7 and odd ones by 0.7,
 * so index 0 leans left and index 1 leans right. A long press always toggles selection. A plain
 * click hides the keyboard, then toggles selection in selection mode or opens the note otherwise.
 * Selection is a shared MutableState set that toggleSelection replaces.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.QuickNote

internal class QuickNotesGridItem(
    private val items: List<QuickNote>,
    private val state: MojiUiState,
    private val cardWidth: Float,
    private val cardHeight: Float,
    private val selectionMode: Boolean,
    private val viewModel: MojiViewModel,
    private val keyboard: SoftwareKeyboardController?,
    private val selectedIds: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws.
        val note = items[index]
        val query = state.query
        QuickNoteCard(
            note = note,
            query = query,
            grid = true,
            // Alternate cards tilt slightly one way or the other.
            rotation = if (index % 2 == 0) -0.7f else 0.7f,
            cardWidth = cardWidth.dp,
            cardHeight = cardHeight.dp,
            selected = note.id in selectedIds.value,
            selectionMode = selectionMode,
            onLongClick = { toggleSelection(selectedIds, note.id) },
            onTagClick = viewModel::toggleQuickNoteTagFilter,
            onClick = {
                keyboard?.hide()
                if (selectionMode) {
                    toggleSelection(selectedIds, note.id)
                } else {
                    viewModel.openQuickNote(note)
                }
            },
        )
    }
}

/**
 * Adds the id to the selection, or removes it when it is already selected.
 */
internal fun toggleSelection(selectedIds: MutableState<Set<String>>, id: String) {
    // Assigns a new set instead of mutating the old one, so the state records a change; for
    // example, {a} toggled with a gives {}, and toggling b then gives {b}.
    selectedIds.value = if (id in selectedIds.value) selectedIds.value - id else selectedIds.value + id
}
