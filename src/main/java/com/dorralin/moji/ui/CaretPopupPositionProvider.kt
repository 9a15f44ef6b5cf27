/*
 * Computes where to place a popup beside a text caret whose coordinates are given relative to the
 * anchor's top-left corner. The horizontal position follows the caret but is clamped inside the
 * anchor. The vertical position is picked in order of preference. A gap of at least 8px is used
 * only in the window-edge fallbacks.
 */
package com.dorralin.moji.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.roundToInt

internal class CaretPopupPositionProvider(
    private val caretLeftPx: Float,
    private val caretTopPx: Float,
    private val caretBottomPx: Float,
    private val gapPx: Float
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        val minGap = gapPx.coerceAtLeast(8f).roundToInt()
        // Example: with an anchor from 100 to 500, a popup 200 wide and a caret at 350, x = 450 is
        // clamped to 300. coerceAtLeast keeps the upper bound at or above the lower one for popups
        // wider than the anchor; otherwise coerceIn would throw.
        val clampedX = (anchorBounds.left + caretLeftPx)
            .roundToInt()
            .coerceIn(
                anchorBounds.left,
                (anchorBounds.right - popupContentSize.width).coerceAtLeast(anchorBounds.left)
            )
        val caretTopY = anchorBounds.top + caretTopPx
        val aboveY = caretTopY - popupContentSize.height - gapPx
        val belowY = anchorBounds.top + caretBottomPx + gapPx
        // Prefer above the caret, then below it inside the anchor, otherwise keep it within the window.
        val y = when {
            aboveY >= anchorBounds.top -> aboveY
            belowY + popupContentSize.height <= anchorBounds.bottom -> belowY
            // Above is used even outside the anchor, as long as it stays at least minGap below the
            // window top.
            aboveY >= minGap -> aboveY
            else -> belowY.coerceAtMost(
                (windowSize.height - popupContentSize.height - minGap).toFloat()
            )
        }
        // In the final case, below is pulled up so the popup's bottom stays minGap above the
        // window bottom.
        return IntOffset(clampedX, y.roundToInt())
    }
}
