/*
 * Renders the filter list of a bottom sheet that narrows content of one kind by whether it has
 * been grouped into a collection. Each row reads its count from the matching
 * ContentCollectionCounts method for the given kind. A row is highlighted when selected equals its
 * own filter, and tapping it passes that filter to onSelect. Nothing here keeps state, so the
 * highlight moves only when the caller passes a new selected.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorralin.moji.ContentAssignmentFilter
import com.dorralin.moji.data.ContentCollectionCounts
import com.dorralin.moji.data.ContentKind

/**
 * 归集底部面板：列表仅「全部 / 已归集 / 未归集」。
 */
@Composable
fun ContentAssignmentPickerSheetItems(
    label: String,
    counts: ContentCollectionCounts,
    kind: ContentKind,
    selected: ContentAssignmentFilter,
    onSelect: (ContentAssignmentFilter) -> Unit,
) {
    Column(
        modifier = Modifier.padding(vertical = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only this row uses the caller's label, with 全部 in front, so label "笔记" shows as "全部笔记".
        CollectionPickerRow(
            label = "全部$label",
            count = counts.total(kind),
            selected = selected == ContentAssignmentFilter.ALL,
            icon = Icons.Filled.Inbox,
            onClick = { onSelect(ContentAssignmentFilter.ALL) },
        )
        // Each divider is inset 12dp on both sides and uses the outline-variant colour at 55%
        // alpha.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 12.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f),
        )
        CollectionPickerRow(
            label = "已归集",
            count = counts.grouped(kind),
            selected = selected == ContentAssignmentFilter.GROUPED,
            icon = Icons.AutoMirrored.Filled.MenuBook,
            onClick = { onSelect(ContentAssignmentFilter.GROUPED) },
        )
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 12.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f),
        )
        // This row uses the same Inbox icon as the first row, so the two differ only in label and
        // count.
        CollectionPickerRow(
            label = "未归集",
            count = counts.unassigned(kind),
            selected = selected == ContentAssignmentFilter.UNASSIGNED,
            icon = Icons.Filled.Inbox,
            onClick = { onSelect(ContentAssignmentFilter.UNASSIGNED) },
        )
    }
}
