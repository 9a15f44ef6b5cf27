/*
 * Renders the body of a small popup menu for a collection row with up to two entries, edit and
 * delete, each shown only when its callback is non-null. Choosing an entry first writes false into
 * the menuOpen state supplied by the caller, then invokes that entry's callback. A divider is
 * drawn between the entries only when both are present.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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

/**
 * Keeps no state of its own: menuOpen belongs to whoever built this instance, and either callback
 * may be null to hide its entry.
 */
internal class CollectionPickerRowMenuContent(
    private val onEdit: (() -> Unit)?,
    private val onDelete: (() -> Unit)?,
    private val menuOpen: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(vertical = 4.dp)) {
            // Each entry is a full-width 36 dp row with a centered label; menuOpen is cleared
            // before the callback runs, so the menu is told to close even if the callback throws.
            onEdit?.let { edit ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp)
                        .clickable { menuOpen.value = false; edit() }
                        .padding(horizontal = 12.dp, vertical = 0.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("重命名", style = MaterialTheme.typography.bodyMedium)
                }
            }
            // With a single entry, for example onDelete null, no divider is drawn and the menu
            // shows just one row.
            if (onEdit != null && onDelete != null) {
                HorizontalDivider(
                    Modifier.padding(horizontal = 8.dp, vertical = 0.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f),
                )
            }
            onDelete?.let { del ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp)
                        .clickable { menuOpen.value = false; del() }
                        .padding(horizontal = 12.dp, vertical = 0.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The delete label takes the theme's error color to set it apart from the edit
                    // entry.
                    Text(
                        "删除",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
