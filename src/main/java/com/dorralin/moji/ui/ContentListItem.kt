/*
 * Renders the entry at one index of items as a ContentCard, passing the query, callbacks,
 * selection mode and compact flag through unchanged.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorralin.moji.data.ContentItem

@Composable
internal fun LazyItemScope.ContentListItem(
    items: List<ContentItem>,
    index: Int,
    query: String,
    onOpen: (ContentItem) -> Unit,
    onToggleStar: (ContentItem) -> Unit,
    onLongPress: (ContentItem) -> Unit,
    selectionMode: Boolean,
    selectedIds: Set<String>,
    compact: Boolean
) {
    // An index outside items throws IndexOutOfBoundsException.
    val item = items[index]
    // selected is true only when this item's id is present in selectedIds.
    ContentCard(
        item = item,
        query = query,
        onOpen = onOpen,
        onToggleStar = onToggleStar,
        onLongPress = onLongPress,
        selectionMode = selectionMode,
        selected = item.id in selectedIds,
        compact = compact
    )
}
