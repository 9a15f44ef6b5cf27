/*
 * Renders one quick note as a clickable row: its content clipped to four lines, its formatted
 * update time, then a divider. The list and pick callback are fixed at construction. Content looks
 * up the note by index, and key and contentType are exposed alongside it.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorralin.moji.data.QuickNote

internal class QuickNoteItem(private val list: List<QuickNote>, private val onPick: (QuickNote) -> Unit) {
    val key = QuickNoteIdGetter
    val contentType = NullContentType

    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside the list throws IndexOutOfBoundsException.
        val note = list[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(note) }
                .padding(vertical = 13.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                note.content,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                formatQuickNoteTime(note.updatedAt),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Emitted after the Column, so the divider sits below each row.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
