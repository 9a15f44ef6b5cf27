/*
 * Renders one page of the filter pager and writes every pick back into MutableState holders the
 * caller owns, so the sort, the tag selection and the search text stay as drafts outside this
 * class.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorralin.moji.data.ContentSort

// Pager page of the quick note filter panel: page 0 picks the sort, any other page picks tags.
internal class QuickNoteFilterPanelPageContent(
    private val draftSort: MutableState<ContentSort>,
    private val quickSortOptions: List<ContentSort>,
    private val tags: List<Pair<String, Int>>,
    private val draftTags: MutableState<List<String>>,
    private val optionQuery: MutableState<String>
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        pagerScope: PagerScope,
        page: Int,
    ) {
        // Any page other than 0, including negative or higher indexes, falls through to the tag
        // grid.
        when (page) {
            0 -> {
                SortOptionGrid(
                    selectedSort = draftSort.value,
                    onSelected = { draftSort.value = it },
                    options = quickSortOptions,
                )
            }

            else -> {
                // Each toggle builds a new list so the state sees a change: with draft [a, b],
                // toggling a gives [b] and toggling c gives [a, b, c]; clear resets it to empty.
                QuickNoteTagOptionGrid(
                    tags = tags,
                    selected = draftTags.value,
                    query = optionQuery.value,
                    onQueryChange = { optionQuery.value = it },
                    onToggle = { tag ->
                        draftTags.value =
                            if (tag in draftTags.value) draftTags.value - tag else draftTags.value + tag
                    },
                    onClear = { draftTags.value = emptyList() },
                )
            }
        }
    }
}
