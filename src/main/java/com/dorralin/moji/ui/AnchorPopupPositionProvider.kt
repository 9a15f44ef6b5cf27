/*
 * Places a popup just below an anchor with their left edges aligned, keeping it at least marginPx
 * from every window edge. A non-zero anchor rect overrides the bounds Compose passes in, and its
 * float edges are rounded to whole pixels before clamping.
 */
package com.dorralin.moji.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class AnchorPopupPositionProvider(
    private val anchor: Rect,
    private val marginPx: Int,
    private val gapPx: Int
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // An empty anchor rect means the popup's own anchor bounds are used instead
        val anchorLeft = if (anchor == Rect.Zero) anchorBounds.left else anchor.left.roundToInt()
        val anchorBottom = if (anchor == Rect.Zero) anchorBounds.bottom else anchor.bottom.roundToInt()
        // coerceAtLeast keeps each maximum from falling below the margin, so coerceIn always gets
        // a valid range: width 1000, popup 300, margin 16 gives 684, but a 990-wide popup gives
        // -6, raised to 16, pinning it at the left margin.
        val maxX = (windowSize.width - popupContentSize.width - marginPx).coerceAtLeast(marginPx)
        val maxY = (windowSize.height - popupContentSize.height - marginPx).coerceAtLeast(marginPx)
        // The gap is added before clamping, so near the bottom edge the popup is pushed up and may
        // overlap the anchor.
        return IntOffset(
            x = anchorLeft.coerceIn(marginPx, maxX),
            y = (anchorBottom + gapPx).coerceIn(marginPx, maxY)
        )
    }
}
