/*
 * Draws the filter panel as a rounded, shadowed, bordered surface of fixed width, with its height
 * capped at availablePanelHeight, and hosts filter content supplied by the caller inside it. The
 * content gets a dismiss callback that collapses the menu by writing false to the shared
 * filterMenuExpanded state. It also gets the keyboard visibility flag given at construction.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class FilterPanelContent(
    private val filterPanelWidth: Dp,
    private val availablePanelHeight: Dp,
    private val filterContent: @Composable (onDismiss: () -> Unit, keyboardVisible: Boolean) -> Unit,
    private val keyboardVisible: Boolean,
    private val filterMenuExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val panelShape = RoundedCornerShape(24.dp)

        // Modifier order matters here: the shadow is drawn first, then the background and border,
        // and clip comes last so the content is cut to the same 24dp rounded shape.
        Box(
            modifier = Modifier
                .width(filterPanelWidth)
                .heightIn(max = availablePanelHeight)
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
            // The dismiss lambda only writes state, so whichever code reads filterMenuExpanded
            // decides whether this panel stays on screen.
            filterContent(
                { filterMenuExpanded.value = false },
                keyboardVisible
            )
        }
    }
}
