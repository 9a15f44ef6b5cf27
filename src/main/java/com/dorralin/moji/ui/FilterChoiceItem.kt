/*
 * Draws the full-width row for one lazy-list index by reading the item at that index from items.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class FilterChoiceItem(
    private val items: List<*>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        FilterChoiceRow(
            item = items.get(index) as FilterChoice,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
