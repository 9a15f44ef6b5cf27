/*
 * Adds one toggle chip per tag, labelled with a leading "#", to an enclosing FlowRow, and tracks
 * the picked tags in a caller-owned set state.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.BatchTagChipsContent(
    tags: List<String>,
    actionsEnabled: Boolean,
    selected: MutableState<Set<String>>,
) {
    // Chips compare tags as strings, so a tag listed twice gives two chips that toggle together.
    tags.forEach { tag ->
        CompactFilterChip(
            text = "#$tag",
            selected = tag in selected.value,
            actionsEnabled = actionsEnabled,
            onClick = {
                selected.value = if (tag in selected.value) selected.value - tag else selected.value + tag
            },
        )
    }
}
