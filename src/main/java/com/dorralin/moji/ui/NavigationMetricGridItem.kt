package com.dorralin.moji.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Item content of the metric grid: one full-width scope row per choice. */
internal class NavigationMetricGridItem(
    private val items: List<NavigationChoice>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Index must be a valid position in items, or the lookup throws. The row always spans the
        // full width.
        val choice = items[index]
        NavigationScopeRow(choice = choice, modifier = Modifier.fillMaxWidth())
    }
}
