/*
 * Draws one annotation record as a clickable card row in a lazy list, picking the record by index
 * from a fixed list. The row shows a colored side bar, the quoted text, an optional note and, only
 * when editable, a small delete button built with CompactAnnotationAction. Row clicks and deletes
 * hand the record itself back through the two callbacks.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorralin.moji.data.AnnotationRecord

/**
 * The record list and both callbacks are fixed at construction, so each index always resolves
 * against the same list.
 */
private class ReadOnlyClipNotesItem(
    private val items: List<AnnotationRecord>,
    private val onAnnotationClick: (AnnotationRecord) -> Unit,
    private val editable: Boolean,
    private val onDelete: (AnnotationRecord) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int): Unit = with(scope) {
        // Throws if index is outside items, so callers must pass only indices below items.size.
        val annotation = items[index]
        // Clicking anywhere on the card reports this record; the translucent fill and border keep
        // the card lighter than the surrounding surface.
        Surface(
            onClick = { onAnnotationClick(annotation) },
            shape = RoundedCornerShape(9.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.52f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.75f)),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // The color value "none" falls back to the theme primary color, so the side bar is
                // always drawn with some color.
                val annotationColor = if (annotation.color != "none") {
                    annotationDisplayColor(annotation.color)
                } else {
                    MaterialTheme.colorScheme.primary
                }
                // A 3 by 32 dp rounded bar shows the annotation's color next to the text.
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(32.dp)
                        .background(annotationColor, RoundedCornerShape(2.dp)),
                )
                // Weight 1 lets the text column take all leftover width, which keeps the delete
                // button at the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // The quote is trimmed and wrapped in curly quotes, then clipped to two lines
                    // with an ellipsis.
                    Text(
                        text = "“${annotation.quote.trim()}”",
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A null, empty or whitespace-only note becomes null; for example "  " gives
                    // null, so no second line is drawn.
                    val note = annotation.note?.trim()?.takeIf { it.isNotBlank() }
                    if (note != null) {
                        Text(
                            text = note,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Without editable, the row has no delete control and onDelete is never called
                // from here.
                if (editable) {
                    CompactAnnotationAction(
                        icon = Icons.Default.DeleteOutline,
                        contentDescription = "删除高亮或批注",
                        onClick = { onDelete(annotation) },
                        tint = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }

}

/** A small round icon action for annotation rows. */
@Composable
internal fun CompactAnnotationAction(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    tint: Color,
) {
    // A 32 dp touch target around a 16 dp icon keeps the action compact inside a dense row.
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        Icon(imageVector = icon, contentDescription = contentDescription, tint = tint, modifier = Modifier.size(16.dp))
    }
}
