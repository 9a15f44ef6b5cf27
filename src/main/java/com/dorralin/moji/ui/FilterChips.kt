/*
 * Wraps the Material 3 FilterChip in a compact, single-line chip. The emphasized flag switches it
 * from labelSmall text at a fixed 30 dp height to labelMedium text at
 * MojiTokens.controlHeightCompact.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The caller owns the selection state: the chip shows `selected` as given and reports taps through
 * onClick without toggling anything itself.
 */
@Composable
internal fun CompactFilterChip(
    label: String,
    selected: Boolean,
    icon: ImageVector? = null,
    emphasized: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(
                label,
                style = if (emphasized) {
                    MaterialTheme.typography.labelMedium
                } else {
                    MaterialTheme.typography.labelSmall
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        modifier = Modifier.height(if (emphasized) MojiTokens.controlHeightCompact else 30.dp),
        enabled = enabled,
        leadingIcon = icon?.let {
            {
                // The icon is decorative, so it has a null content description; when icon is null,
                // leadingIcon is null and the chip has no leading icon.
                Icon(
                    imageVector = it,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp)
                )
            }
        }
    )
}
