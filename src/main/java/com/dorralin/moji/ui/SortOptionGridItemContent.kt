/*
 * Draws one row of a lazy sort list: it looks up the option by index, marks it selected when it
 * equals the given sort, and passes taps to onSelect.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorralin.moji.data.ContentSort

internal class SortOptionGridItemContent(
    private val options: List<ContentSort>,
    private val selected: ContentSort,
    private val onSelect: (ContentSort) -> Unit
 ) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie inside options.
        val option = options[index]
        FilterOptionRow(
            label = option.filterSortLabel(),
            icon = option.filterSortIcon(),
            selected = selected == option,
            onClick = { onSelect(option) },
        )
    }
}
