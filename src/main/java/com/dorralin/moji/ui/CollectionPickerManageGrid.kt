/*
 * Builds the tag grid of the collection picker. Tapping a tag applies it as the content filter and
 * then dismisses the picker. Edit and delete do not change any data here; they only write into
 * state holders owned by the caller.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentCollectionCounts

@Composable
internal fun CollectionPickerTagGrid(
    tags: List<String>,
    viewModel: MojiViewModel,
    state: MojiUiState,
    onDismiss: () -> Unit,
    counts: ContentCollectionCounts,
    editTarget: MutableState<CollectionEditTarget?>,
    editingValue: MutableState<String>,
    deleteTarget: MutableState<CollectionEditTarget?>,
) {
    // Tags missing from counts get 0 instead of null.
    val tagCounts = tags.associateWith { counts.tags[it] ?: 0 }
    // Keyed on state, so the filter call keeps the current query, category, starred flag and sort,
    // and replaces only the tag.
    val onApply = remember(viewModel, state, onDismiss) {
        { tag: String ->
            viewModel.applyContentFilters(state.query, state.categoryFilter, tag, state.starredOnly, state.contentSort)
            onDismiss()
        }
    }
    // Remembered without keys, so it keeps the first editTarget and editingValue holders; callers
    // must pass the same state objects across recompositions.
    val onEdit = remember {
        { tag: String ->
            editTarget.value = CollectionEditTarget(false, tag)
            // Prefills the edit text with the current tag name.
            editingValue.value = tag
        }
    }
    val onDelete = remember {
        { tag: String ->
            deleteTarget.value = CollectionEditTarget(false, tag)
        }
    }
    CollectionManageGrid(tags, tagCounts, false, onApply, onEdit, onDelete)
}
