/*
 * Turns horizontal drags into a rightward offset for the metadata panel. A drag start marks the
 * panel as dragging and resets the offset to zero, and each move updates the offset. Both drag end
 * and drag cancel pass the final offset, the width and both flags to settleDrawerAfterDrag, so a
 * cancelled drag is settled the same way as a finished one.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.contentMetadataSheetDragGestures(
    draggingPanel: MutableState<Boolean>,
    panelDragOffsetPx: MutableFloatState,
    panelWidthPx: Float,
    panelClosing: MutableState<Boolean>,
) {
    detectHorizontalDragGestures(
        onDragStart = {
            draggingPanel.value = true
            panelDragOffsetPx.floatValue = 0.0f
        },
        onDragEnd = {
            settleDrawerAfterDrag(panelWidthPx, panelDragOffsetPx, draggingPanel, panelClosing)
        },
        onDragCancel = {
            settleDrawerAfterDrag(panelWidthPx, panelDragOffsetPx, draggingPanel, panelClosing)
        },
        onHorizontalDrag = { change, dragAmount ->
            // Follow rightward drags, or leftward ones while the panel is already pushed aside.
            if (dragAmount > 0.0f || panelDragOffsetPx.floatValue > 0.0f) {
                // Consuming the change stops ancestor gesture handlers from also acting on a drag
                // that the panel has taken.
                change.consume()
                // The offset is clamped to 0..panelWidthPx. With a width of 300 and an offset of
                // 280, a +50 drag lands on 300. A -400 drag from 100 stops at 0.
                panelDragOffsetPx.floatValue =
                    (panelDragOffsetPx.floatValue + dragAmount).coerceIn(0.0f, panelWidthPx)
            }
        },
    )
}
