/*
 * Wraps NewTagRow in a full-width, rounded, translucent surface. The same view model and state
 * holders are passed straight through, so the row's create and cancel behaviour is unchanged.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorralin.moji.MojiViewModel

@Composable
internal fun NewTagSurface(viewModel: MojiViewModel, newTag: MutableState<String>, showNewTag: MutableState<Boolean>) {
    // This outer surface is more opaque (0.56) than the inner field surface (0.42), and its border
    // is softened to alpha 0.75.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.56f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.75f)),
    ) { NewTagRow(viewModel = viewModel, newTag = newTag, showNewTag = showNewTag) }
}
