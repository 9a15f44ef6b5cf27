/*
 * Places the section page inside the scaffold, passing the list states and view model through
 * unchanged.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel

/**
 * Applies the scaffold padding. It copies the quick-notes selection into
 * quickNotesSelectionActive, which MojiAppFabContent reads to hide its buttons.
 */
@Composable
internal fun MojiAppScaffoldContent(
    padding: PaddingValues,
    twoPane: Boolean,
    mediumLandscape: Boolean,
    contentListState: LazyListState,
    quickNotesListState: LazyListState,
    viewModel: MojiViewModel,
    state: State<MojiUiState>,
    quickNotesSelectionActive: MutableState<Boolean>,
) {
    // The page fills the scaffold before the padding is applied, so the padding insets the content
    // from the bars. Reading state.value here recomposes the page on each UI state change. The
    // callback writes the shared flag, so the buttons hide as soon as a quick-notes selection
    // starts.
    SectionPageContent(
        state = state.value,
        modifier = Modifier.fillMaxSize().padding(padding),
        twoPane = twoPane,
        mediumLandscape = mediumLandscape,
        contentListState = contentListState,
        quickNotesListState = quickNotesListState,
        viewModel = viewModel,
        onQuickNotesSelectionActiveChange = { active ->
            quickNotesSelectionActive.value = active
        },
    )
}
