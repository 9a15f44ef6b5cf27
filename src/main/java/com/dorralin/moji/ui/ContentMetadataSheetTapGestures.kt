/*
 * Installs a tap detector on the pointer input scope. Any tap calls closeDrawer with panelClosing
 * and the drag offset, so tapping the element that carries this handler closes the panel.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.contentMetadataSheetTapGestures(
    panelClosing: MutableState<Boolean>,
    panelDragOffsetPx: MutableFloatState,
) {
    detectTapGestures(onTap = { closeDrawer(panelClosing, panelDragOffsetPx) })
}
