/*
 * Draws the title menu panel with the same rounded, shadowed, bordered surface as the filter
 * panel, but reads its width and opacity from State objects, so the panel can change size and fade
 * while it is shown. The menu content supplied by the caller gets a dismiss callback that sets the
 * shared titleMenuExpanded state to false.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class TitlePanelContent(
    private val availablePanelHeight: Dp,
    private val animatedTitlePanelWidth: State<Dp>,
    private val titlePanelAlpha: State<Float>,
    private val titleMenuContent: @Composable (onDismiss: () -> Unit) -> Unit,
    private val titleMenuExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val panelShape = RoundedCornerShape(24.dp)

        // Reading animatedTitlePanelWidth.value and titlePanelAlpha.value during composition
        // subscribes this call to both states, so each change recomposes the panel with the new
        // width and opacity.
        Box(
            modifier = Modifier
                .width(animatedTitlePanelWidth.value)
                .heightIn(max = availablePanelHeight)
                .alpha(titlePanelAlpha.value)
                .shadow(
                    elevation = 16.dp,
                    shape = panelShape
                )
                .background(MaterialTheme.colorScheme.surface, panelShape)
                .border(
                    BorderStroke(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.82f)
                    ),
                    panelShape
                )
                .clip(panelShape),
            contentAlignment = Alignment.TopStart
        ) {
            // Unlike the filter panel, no keyboard flag is passed, and dismissing only clears
            // titleMenuExpanded.
            titleMenuContent(
                { titleMenuExpanded.value = false }
            )
        }
    }
}
