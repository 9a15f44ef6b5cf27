/*
 * Draws one management card per name in a flow row, with the count taken from the map (0 when the
 * name is missing), a book icon for categories or a tag icon otherwise, and each card's select,
 * rename and delete callbacks passing that card's name back to the caller.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

@Composable
private fun FlowRowScope.CollectionManageCardsGrid(
    items: List<String>,
    accentColors: List<Color>,
    counts: Map<String, Int>,
    category: Boolean,
    onSelect: (String) -> Unit,
    onRename: (String) -> Unit,
    onDelete: (String) -> Unit,
    cardWidth: Dp,
) {
    // accentColors must not be empty, because each index is taken modulo its size; an empty items
    // list draws nothing.
    items.forEach { name ->
        // Stable, non-negative accent index derived from the name
        val accentIndex = (name.hashCode() and 0x7fffffff) % accentColors.size
        CollectionManageCard(
            name = name,
            count = counts[name] ?: 0,
            icon = if (category) Icons.AutoMirrored.Filled.MenuBook else Icons.Outlined.LocalOffer,
            accent = accentColors[accentIndex],
            onClick = { onSelect(name) },
            onRename = { onRename(name) },
            onDelete = { onDelete(name) },
            modifier = Modifier.width(cardWidth),
        )
    }
}
