/*
 * Defines five bottom navigation icons as 24dp vector images, each built lazily on first access
 * and then cached. Each icon's lambda draws subpaths into a PathBuilder. bottomNavIcon turns those
 * nodes into one black stroked path with no fill, round caps and joins. The private circle
 * extension adds closed circular subpaths, which the clip and profile icons use.
 */
package com.dorralin.moji.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * This is in viewport units; because the viewport matches the 24dp size, it comes out at 1.8dp.
 */
private const val BottomNavStrokeWidth = 1.8f

/**
 * Two loops sit on the left, and two lines run from them to the right. The lines cross at (12.75,
 * 12), the vertical centre: with slopes of 0.8 and -0.8, they meet 4.75 units right of x = 8.
 */
val BottomNavClipIcon: ImageVector by lazy {
    bottomNavIcon("BottomNavClip") {
        circle(cx = 6f, cy = 7f, radius = 2.2f)
        circle(cx = 6f, cy = 17f, radius = 2.2f)
        moveTo(8f, 8.2f)
        lineTo(19f, 17f)
        moveTo(8f, 15.8f)
        lineTo(19f, 7f)
    }
}

/**
 * A page outline with its top-right corner cut from (15.3, 3.8) to (20, 8.5). A second subpath
 * draws the fold, and two shorter lines follow.
 */
val BottomNavNoteIcon: ImageVector by lazy {
    bottomNavIcon("BottomNavNote") {
        moveTo(6f, 3.8f)
        lineTo(15.3f, 3.8f)
        lineTo(20f, 8.5f)
        lineTo(20f, 20.2f)
        lineTo(6f, 20.2f)
        close()
        moveTo(15.3f, 3.8f)
        lineTo(15.3f, 8.5f)
        lineTo(20f, 8.5f)
        moveTo(9f, 13f)
        lineTo(17f, 13f)
        moveTo(9f, 16.2f)
        lineTo(14f, 16.2f)
    }
}

/**
 * Two mirrored page halves meet at the spine, x = 12, with curved top and bottom edges. There are
 * two short strokes on each page, and a separate baseline at y = 20.1.
 */
val BottomNavCollectionIcon: ImageVector by lazy {
    bottomNavIcon("BottomNavCollection") {
        moveTo(4.5f, 6.6f)
        curveTo(7.1f, 5.5f, 9.5f, 5.6f, 12f, 7.1f)
        curveTo(14.5f, 5.6f, 16.9f, 5.5f, 19.5f, 6.6f)
        lineTo(19.5f, 17.2f)
        curveTo(16.9f, 16.1f, 14.5f, 16.2f, 12f, 17.7f)
        curveTo(9.5f, 16.2f, 7.1f, 16.1f, 4.5f, 17.2f)
        close()
        moveTo(12f, 7.1f)
        lineTo(12f, 17.7f)
        moveTo(7.2f, 9.8f)
        curveTo(8.2f, 9.5f, 9.1f, 9.6f, 9.9f, 10f)
        moveTo(7.2f, 12.7f)
        curveTo(8.2f, 12.4f, 9.1f, 12.5f, 9.9f, 12.9f)
        moveTo(16.8f, 9.8f)
        curveTo(15.8f, 9.5f, 14.9f, 9.6f, 14.1f, 10f)
        moveTo(16.8f, 12.7f)
        curveTo(15.8f, 12.4f, 14.9f, 12.5f, 14.1f, 12.9f)
        moveTo(4.5f, 20.1f)
        lineTo(19.5f, 20.1f)
    }
}

/**
 * A square sheet with its bottom-right corner clipped. A fold triangle closes that corner, and two
 * lines of different lengths follow.
 */
val BottomNavQuickNoteIcon: ImageVector by lazy {
    bottomNavIcon("BottomNavQuickNote") {
        moveTo(6f, 4.5f)
        lineTo(18f, 4.5f)
        lineTo(18f, 16.5f)
        lineTo(15f, 19.5f)
        lineTo(6f, 19.5f)
        close()
        moveTo(18f, 16.5f)
        lineTo(15f, 16.5f)
        lineTo(15f, 19.5f)
        moveTo(8.5f, 9f)
        lineTo(15.5f, 9f)
        moveTo(8.5f, 12.2f)
        lineTo(12.8f, 12.2f)
    }
}

/**
 * A head circle sits above a shoulder arc. The arc rises from (5.5, 19) to (12, 13.7) and falls
 * symmetrically to (18.5, 19).
 */
val BottomNavProfileIcon: ImageVector by lazy {
    bottomNavIcon("BottomNavProfile") {
        circle(cx = 12f, cy = 8f, radius = 3.2f)
        moveTo(5.5f, 19f)
        curveTo(6.3f, 15.5f, 8.7f, 13.7f, 12f, 13.7f)
        curveTo(15.3f, 13.7f, 17.7f, 15.5f, 18.5f, 19f)
    }
}

/**
 * The viewport equals the default size, so one unit is one dp. The fill is null, so only the
 * stroke is drawn. The miter limit has no effect with round joins.
 */
private fun bottomNavIcon(name: String, block: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathBuilder().apply(block).nodes,
        pathFillType = DefaultFillType,
        name = "",
        fill = null,
        fillAlpha = 1f,
        stroke = SolidColor(Color.Black),
        strokeAlpha = 1f,
        strokeLineWidth = BottomNavStrokeWidth,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
        strokeLineMiter = 4f
    ).build()

// Approximates a circle with four cubic Bézier segments.
private fun PathBuilder.circle(
    cx: Float,
    cy: Float,
    radius: Float
) {
    val startX = cx
    val startY = cy - radius
    // The path starts at the top point and goes through the right, bottom and left points, which
    // is clockwise with y pointing down.
    moveTo(startX, startY)
    // 0.55 approximates the usual quarter-circle control distance. For radius 2.2, c = 1.21.
    val c = 0.55f * radius
    curveTo(cx + c, cy - radius, cx + radius, cy - c, cx + radius, cy)
    curveTo(cx + radius, cy + c, cx + c, cy + radius, cx, cy + radius)
    curveTo(cx - c, cy + radius, cx - radius, cy + c, cx - radius, cy)
    curveTo(cx - radius, cy - c, cx - c, cy - radius, cx, cy - radius)
    close()
}
