/*
 * Renders one tappable row of a clip-reference candidate list inside a lazy list. The class holds
 * the candidate list and the pick callback. Item looks up a candidate by index and builds a
 * clickable column with a one-letter badge, the title, the text and an optional comment, then
 * draws a divider beneath it. Callers must pass indices within the bounds of items.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class ClipReferenceItemContent(
    private val items: List<ClipReferenceCandidate>,
    private val onPick: (ClipReferenceCandidate) -> Unit
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items, so the lazy list's item
        // count must match items.size.
        val item = items[index]
        // The whole column, including its vertical padding, is the click target, so a tap anywhere
        // in it calls onPick with this candidate.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(item) }
                .padding(vertical = 12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.primaryContainer) {
                    ClipReferenceSurfaceContent(item)
                }
                Spacer(Modifier.width(8.dp))
                Text(item.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(item.text, Modifier.padding(top = 7.dp), maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            // The comment is left out when it is blank or only whitespace, so rows without one
            // stay shorter.
            if (item.comment.isNotBlank()) Text(item.comment, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // The divider sits outside the Column, so it is not part of the clickable area.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}

// Small badge shown in front of the candidate title
@Composable
private fun ClipReferenceSurfaceContent(item: ClipReferenceCandidate) {
    // take(1) yields an empty string for an empty title, which leaves only the padded badge.
    Text(
        item.title.take(1),
        Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onPrimaryContainer
    )
}
