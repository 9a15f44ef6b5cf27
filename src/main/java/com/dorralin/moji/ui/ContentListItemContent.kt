/*
 * Renders one row of a lazy list. The row's index selects an item from the captured list, which is
 * drawn as a ContentCard. The query, selection mode and selected flag come from the captured UI
 * state.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.data.ContentItem

class ContentListItemContent(
    private val items: List<ContentItem>,
    private val state: MojiUiState,
    private val onOpen: (ContentItem) -> Unit,
    private val onToggleStar: (ContentItem) -> Unit,
    private val onLongPress: (ContentItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // items.get throws if index is outside 0 until items.size, so this list must be the one
        // that set the row count. The itemScope argument is not used.
        val item = items.get(index)
        ContentCard(
            item = item,
            query = state.query,
            onOpen = onOpen,
            onToggleStar = onToggleStar,
            onLongPress = onLongPress,
            selectionMode = state.selectionMode,
            selected = state.selectedIds.contains(item.id)
        )
    }
}
