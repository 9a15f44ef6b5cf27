package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shows up to five tags as "#tag" pills.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TagRow(
    tags: List<String>,
    darkText: Boolean = false,
) {
    // An empty list composes nothing, leaving no empty row and no spacing.
    if (tags.isEmpty()) return

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Tags after the fifth are dropped with no overflow marker.
        tags.take(5).forEach { tag ->
            Surface(
                shape = RoundedCornerShape(MojiTokens.radiusPill),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .82f),
            ) {
                Text(
                    text = "#$tag",
                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
                    color = if (darkText) Color(0xFF52615B) else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
