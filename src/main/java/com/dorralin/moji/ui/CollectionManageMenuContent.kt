/*
 * Fills a popup menu column with two rows, rename and then delete, that have the same height and
 * padding and are split by a divider. Both rows share the caller's menuOpen state and close the
 * menu through it, so the caller only supplies what each action does.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.CollectionManageCardMenuContent(
    onRename: () -> Unit,
    onDelete: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clickable {
                // The menu is closed before the callback runs, so it is already dismissed if the
                // action opens a dialog or changes the screen.
                menuOpen.value = false
                onRename()
            }
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The labels are fixed Chinese text for rename and delete rather than string resources.
        Text("重命名", style = MaterialTheme.typography.bodyMedium)
    }
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 8.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f),
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clickable {
                menuOpen.value = false
                onDelete()
            }
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The error colour marks delete as the destructive choice.
        Text(
            "删除",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
