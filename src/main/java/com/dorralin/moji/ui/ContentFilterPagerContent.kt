/*
 * Renders one page of the filter pager from caller-owned MutableState holders for sort, category,
 * tag and a search query. Each branch reads the current value of its state, makes a remembered
 * lambda that writes a new choice back into that same state, and passes both to a grid. The
 * category and tag pages both read and write optionQueryState, so a query typed on one page also
 * shows on the other. Item counts come from uiState.collectionCounts, and sectionTotal is passed
 * as the total.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.data.ContentSort

internal class ContentFilterPagerContent(
    private val sortState: MutableState<ContentSort>,
    private val uiState: MojiUiState,
    private val sectionTotal: Int,
    private val categoryState: MutableState<String?>,
    private val tagState: MutableState<String?>,
    private val optionQueryState: MutableState<String>,
) {
    // Page 0 shows the sort options, page 1 the categories, any other page the tags.
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) = when (page) {
        0 -> {
            val selectedSort = sortState.value
            // Keyed on sortState, so the same setter lambda is kept across recompositions until a
            // different state object is passed in.
            val onSortSelected = remember(sortState) { { sort: ContentSort -> sortState.value = sort } }
            SortOptionGrid(
                selectedSort = selectedSort,
                onSelected = onSortSelected,
            )
        }
        1 -> {
            val selectedCategory = categoryState.value
            val selectedQuery = optionQueryState.value
            val onQueryChange = remember { { query: String -> optionQueryState.value = query } }
            // A null choice is written as is, which leaves categoryState empty.
            val onCategorySelected = remember(categoryState) { { category: String? -> categoryState.value = category } }
            CategoryOptionGrid(
                categories = uiState.availableCategories,
                categoryCounts = uiState.collectionCounts.categories,
                total = sectionTotal,
                uncategorizedCount = uiState.collectionCounts.unassigned,
                selected = selectedCategory,
                query = selectedQuery,
                onQueryChange = onQueryChange,
                onSelected = onCategorySelected,
            )
        }
        else -> {
            // Every page other than 0 and 1, including negative indices, lands here and shows
            // tags.
            val selectedTag = tagState.value
            val selectedQuery = optionQueryState.value
            val onQueryChange = remember { { query: String -> optionQueryState.value = query } }
            val onTagSelected = remember(tagState) { { tag: String? -> tagState.value = tag } }
            TagOptionGrid(
                tags = uiState.availableTags,
                tagCounts = uiState.collectionCounts.tags,
                total = sectionTotal,
                selectedTag = selectedTag,
                query = selectedQuery,
                onQueryChange = onQueryChange,
                onSelected = onTagSelected,
            )
        }
    }
}
