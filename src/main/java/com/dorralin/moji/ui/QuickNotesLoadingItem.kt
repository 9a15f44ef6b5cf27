/*
 * Draws a full-width, 48dp-high row with a centered loading indicator and asks the view model to
 * load more quick notes while the row is composed.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel

internal class QuickNotesLoadingItem(
    private val state: MojiUiState,
    private val viewModel: MojiViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Keyed on note count, query and sort, so the load reruns whenever any of them changes.
        // For example, when a page arrives and the size grows, a row that is still composed
        // requests the next page.
        LaunchedEffect(state.quickNotes.size, state.query, state.quickNoteSort) {
            viewModel.loadMoreQuickNotes()
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            MojiLoading()
        }
    }
}
