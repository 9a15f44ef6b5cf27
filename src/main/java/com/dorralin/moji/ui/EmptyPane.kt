/*
 * Centres one message in whatever area the modifier gives it. The 32 dp side padding and centred
 * alignment let long messages wrap evenly. It holds no state and handles no input.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The centred message a list shows when it has nothing to show (library sections, quick notes).
 */
@Composable
fun EmptyPane(message: String, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        // The muted onSurfaceVariant colour keeps the message quieter than list content.
        Text(
            message,
            modifier = Modifier.padding(horizontal = 32.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}
