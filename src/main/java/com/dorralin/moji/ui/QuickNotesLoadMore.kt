/*
 * Marks that more notes were requested, then asks the view model to load them.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState

import com.dorralin.moji.MojiViewModel

internal class QuickNotesLoadMore(
    private val viewModel: MojiViewModel,
    private val loadMoreRequested: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Set first, so the flag is already true when loadMoreQuickNotes is called.
        loadMoreRequested.value = true
        viewModel.loadMoreQuickNotes()
    }
}
