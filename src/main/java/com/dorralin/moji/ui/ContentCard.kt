/*
 * Draws one content item as a tappable glass card in a list, with a meta row, a highlighted title,
 * an optional snippet, category and tag chips, and a search-match summary. The caller owns every
 * state change: the card only reports taps, long presses and star taps through the callbacks.
 * Selection mode changes two things. A plain tap calls onLongPress instead of onOpen, and a
 * selection checkbox is overlaid at the top-left corner. Compact mode shrinks the padding and
 * title and hides the snippet and chips, but it still shows the search summary.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Star
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ContentCard(
    item: ContentItem,
    query: String,
    onOpen: (ContentItem) -> Unit,
    onToggleStar: (ContentItem) -> Unit,
    onLongPress: (ContentItem) -> Unit = {},
    selectionMode: Boolean = false,
    selected: Boolean = false,
    compact: Boolean = false,
) {
    // The same shape is used both to clip the surface and as its outline, so the press ripple
    // stays inside the rounded corners.
    val shape = RoundedCornerShape(MojiTokens.radiusCard)
    // The clip comes before combinedClickable so the touch feedback is bounded by the shape. In
    // selection mode both tap and long press go to onLongPress, so a tap toggles selection instead
    // of opening the item.
    MojiGlassSurface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(shape)
            .combinedClickable(
                onClick = { if (selectionMode) onLongPress(item) else onOpen(item) },
                onLongClick = { onLongPress(item) },
            ),
        shape = shape,
        strength = GlassStrength.Soft,
    ) {
        // The Box stacks the selection check over the column's top-left corner instead of placing
        // it in the row flow.
        Box(contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.padding(
                horizontal = if (compact) 13.dp else 15.dp,
                vertical = if (compact) 7.dp else 10.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 4.dp),
        ) {
            // Meta row: type, source, star and time.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This spacer reserves 28 dp at the start of the meta row so that the overlaid
                // SelectionCheck does not cover the kind icon.
                if (selectionMode) Spacer(Modifier.width(28.dp))
                // Only CLIP gets the bookmark icon and primary tint; every other kind falls
                // through to the description icon and secondary tint.
                Icon(
                    if (item.kind == ContentKind.CLIP) Icons.Default.Bookmark else Icons.Default.Description,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (item.kind == ContentKind.CLIP) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.secondary
                    },
                )
                Spacer(Modifier.width(7.dp))
                Text(
                    if (item.kind == ContentKind.CLIP) "剪藏" else "笔记",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // 来源
                item.source?.let {
                    // The source is appended after a separator and kept to one ellipsized line so
                    // a long source cannot wrap the meta row.
                    Text(
                        "  ·  $it",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The weighted spacer takes up all leftover width, which pushes the star and the
                // time to the trailing edge.
                Spacer(Modifier.weight(1f))
                // Starred items show a star that removes the star when tapped.
                if (item.starred) {
                    // The star only appears for starred items, so the card can unstar an item but
                    // never star one. The 28 dp box gives a larger touch target than the 18 dp
                    // icon.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clickable { onToggleStar(item) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Default.Star,
                            contentDescription = "取消收藏",
                            modifier = Modifier.size(18.dp),
                            tint = mojiStarColor(),
                        )
                    }
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    formatTime(item.timestamp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            val titleStyle = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium
            HighlightedText(
                text = item.title,
                query = query,
                style = titleStyle,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = if (compact) 1 else 2,
            )
            // A search snippet wins over the stored excerpt. If the chosen text is blank, no
            // snippet line is drawn.
            val snippet = item.searchMatch?.snippet ?: item.excerpt
            if (!compact && snippet.isNotBlank()) {
                // Search snippets get three lines instead of two, leaving more room to show the
                // highlighted hit.
                HighlightedText(snippet, query, MaterialTheme.typography.bodyMedium, MaterialTheme.colorScheme.onSurfaceVariant, maxLines = if (item.searchMatch == null) 2 else 3)
            }

            // Category and tag chips — at most 5 per card, hidden in compact mode.
            val chips = (buildList {
                // A non-blank category always takes the first of the five chip slots.
                item.category?.takeIf { it.isNotBlank() }?.let(::add)
                // Duplicate tags are dropped and only the remaining slots are filled. With a
                // category and seven distinct tags, size is 1, so 4 tags are taken for 5 chips in
                // total.
                item.tags.distinct().take((5 - size).coerceAtLeast(0)).forEach { add("#$it") }
            })
            if (!compact && chips.isNotEmpty()) {
                @OptIn(ExperimentalLayoutApi::class)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    chips.forEach { chip ->
                        Surface(shape = RoundedCornerShape(MojiTokens.radiusPill), color = MaterialTheme.colorScheme.surfaceVariant) {
                            Text(
                                chip,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
                            )
                        }
                    }
                }
            }

            // Search match summary: up to 3 matched fields and the hit count (capped at 300+).
            item.searchMatch?.let { match ->
                val fields = match.fields.take(3).joinToString(" · ") { it.label }
                // Counts are capped for display: 299 shows as "299", while 300 or more shows as
                // "300+".
                val count = if (match.occurrences >= 300) "300+" else match.occurrences.toString()
                Text(
                    "$fields 命中 · $count 次",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // The check reuses the column's start and top padding so it lines up with the spacer
        // reserved in the meta row. Toggling it goes through onLongPress, the same path as a tap
        // in selection mode.
        if (selectionMode) {
            SelectionCheck(
                selected = selected,
                onToggle = { onLongPress(item) },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(
                        start = if (compact) 13.dp else 15.dp,
                        top = if (compact) 7.dp else 10.dp,
                    ),
            )
        }
        }
    }
}
