package com.dorralin.moji.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Item content of the sort page: one option row per choice. */
internal class NavigationSortPageItem(
    private val items: List<NavigationChoice>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or the lookup throws. Label, selection, icon and click
        // handler all come from the choice.
        val choice = items[index]
        NavigationOptionRow(
            title = choice.label,
            selected = choice.selected,
            icon = choice.icon,
            onClick = choice.onClick
        )
    }
}
