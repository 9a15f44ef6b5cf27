/*
 * Defines a set of vector icons, each built lazily on first read and then reused. Each icon passes
 * its path commands to profileIcon, which runs them on a PathBuilder and wraps the resulting nodes
 * in a 24x24 ImageVector with a rounded stroke and no fill. The circle helper adds closed round
 * subpaths to the same builder, so circles and lines end up in one path.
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
 * This width is in viewport units. Since the viewport is 24 units and the default size is 24dp, a
 * 1.7-unit stroke is 1.7dp at default size and scales with the icon.
 */
private val ProfileIconStrokeWidth = 1.7f

/**
 * A head circle of radius 2.8 sits above a shoulder arc from (3.6,18.8) to (14.4,18.8). The plus
 * sign is centered at (17.3,8.5), with arms reaching 2 units each way.
 */
val ProfileAccountIcon: ImageVector by lazy {
    profileIcon(name = "ProfileAccount") {
        circle(9f, 6.7f, 2.8f)
        moveTo(3.6f, 18.8f)
        curveTo(4.3f, 15.6f, 6.4f, 13.9f, 9f, 13.9f)
        curveTo(11.6f, 13.9f, 13.7f, 15.6f, 14.4f, 18.8f)
        moveTo(17.3f, 6.5f)
        lineTo(17.3f, 10.5f)
        moveTo(15.3f, 8.5f)
        lineTo(19.3f, 8.5f)
    }
}

val ProfileAppearanceIcon: ImageVector by lazy {
    profileIcon(name = "ProfileAppearance") {
        // The outline ends back at its start, (12,3.8), so close() only joins the stroke there.
        moveTo(12f, 3.8f)
        curveTo(7.5f, 3.8f, 4f, 7.1f, 4f, 11.5f)
        curveTo(4f, 15.3f, 7.1f, 18.4f, 10.9f, 18.4f)
        lineTo(13.2f, 18.4f)
        curveTo(14f, 18.4f, 14.7f, 17.7f, 14.7f, 16.9f)
        curveTo(14.7f, 16.2f, 14.2f, 15.6f, 13.5f, 15.5f)
        lineTo(13f, 15.4f)
        curveTo(12.3f, 15.2f, 11.8f, 14.6f, 11.8f, 13.9f)
        curveTo(11.8f, 13.1f, 12.4f, 12.4f, 13.2f, 12.3f)
        lineTo(15.8f, 12.3f)
        curveTo(18.3f, 12.3f, 20.3f, 10.3f, 20.3f, 7.8f)
        curveTo(20.3f, 5.4f, 16.6f, 3.8f, 12f, 3.8f)
        close()
        // Each circle call begins with its own moveTo, so these dots form separate subpaths and
        // are not joined to the outline.
        circle(8f, 9f, 1f)
        circle(12f, 7.2f, 1f)
        circle(15.8f, 9.2f, 1f)
    }
}

val ProfileSyncIcon: ImageVector by lazy {
    profileIcon(name = "ProfileSync") {
        moveTo(6.8f, 18.2f)
        lineTo(16.4f, 18.2f)
        curveTo(18.7f, 18.2f, 20.6f, 16.4f, 20.6f, 14.2f)
        curveTo(20.6f, 12f, 18.8f, 10.2f, 16.6f, 10.2f)
        curveTo(16.2f, 7.6f, 14f, 5.8f, 11.4f, 5.8f)
        curveTo(8.6f, 5.8f, 6.3f, 7.9f, 6f, 10.7f)
        curveTo(4.3f, 11.1f, 3f, 12.6f, 3f, 14.4f)
        curveTo(3f, 16.5f, 4.7f, 18.2f, 6.8f, 18.2f)
        close()
        // Each arrow stroke restarts at the tip (9.2,12) with moveTo. The shaft and both head
        // strokes therefore meet there without any connecting lines.
        moveTo(9.2f, 12f)
        lineTo(14.8f, 12f)
        moveTo(9.2f, 12f)
        lineTo(11.2f, 10f)
        moveTo(9.2f, 12f)
        lineTo(11.2f, 14f)
    }
}

val ProfileImportIcon: ImageVector by lazy {
    profileIcon(name = "ProfileImport") {
        moveTo(12f, 4f)
        lineTo(12f, 14f)
        moveTo(8.7f, 10.8f)
        lineTo(12f, 14.1f)
        lineTo(15.3f, 10.8f)
        // The tray is drawn as three open segments, so its top stays open.
        moveTo(5f, 14.5f)
        lineTo(5f, 18.5f)
        lineTo(19f, 18.5f)
        lineTo(19f, 14.5f)
    }
}

val ProfileHelpIcon: ImageVector by lazy {
    profileIcon(name = "ProfileHelp") {
        moveTo(5f, 5.2f)
        lineTo(19f, 5.2f)
        lineTo(19f, 15.6f)
        lineTo(10f, 15.6f)
        // The tail dips to (5.8,18.6) and returns to the bottom edge before the shape closes.
        lineTo(5.8f, 18.6f)
        lineTo(5.8f, 15.6f)
        lineTo(5f, 15.6f)
        close()
        // Three dots of radius 0.7 are spaced 4 units apart on y = 10.4.
        circle(8f, 10.4f, 0.7f)
        circle(12f, 10.4f, 0.7f)
        circle(16f, 10.4f, 0.7f)
    }
}

val ProfileUpdateIcon: ImageVector by lazy {
    profileIcon(name = "ProfileUpdate") {
        // Each of the two open arcs gets an arrowhead. The head is two 3.6-unit strokes that
        // restart at the arc's starting point.
        moveTo(19f, 8.5f)
        curveTo(17.7f, 6.2f, 15.1f, 4.7f, 12.4f, 4.7f)
        curveTo(8.2f, 4.7f, 4.8f, 7.8f, 4.3f, 11.8f)
        moveTo(19f, 8.5f)
        lineTo(19f, 4.9f)
        moveTo(19f, 8.5f)
        lineTo(15.4f, 8.5f)
        moveTo(5f, 15.5f)
        curveTo(6.3f, 17.8f, 8.9f, 19.3f, 11.6f, 19.3f)
        curveTo(15.8f, 19.3f, 19.2f, 16.2f, 19.7f, 12.2f)
        moveTo(5f, 15.5f)
        lineTo(5f, 19.1f)
        moveTo(5f, 15.5f)
        lineTo(8.6f, 15.5f)
    }
}

val ProfileMessageIcon: ImageVector by lazy {
    profileIcon(name = "ProfileMessage") {
        moveTo(12f, 3.6f)
        curveTo(8.9f, 3.6f, 6.5f, 6f, 6.5f, 9.1f)
        lineTo(6.5f, 13.3f)
        lineTo(4.8f, 16.4f)
        lineTo(19.2f, 16.4f)
        lineTo(17.5f, 13.3f)
        lineTo(17.5f, 9.1f)
        curveTo(17.5f, 6f, 15.1f, 3.6f, 12f, 3.6f)
        close()
        // This is a separate open subpath below the closed outline.
        moveTo(10.2f, 19.1f)
        curveTo(10.6f, 20f, 11.3f, 20.4f, 12f, 20.4f)
        curveTo(12.7f, 20.4f, 13.4f, 20f, 13.8f, 19.1f)
    }
}

val ProfileAboutIcon: ImageVector by lazy {
    profileIcon(name = "ProfileAbout") {
        // The circle has radius 8.2. The dot at y 7.8 sits 3 units above the start of the vertical
        // line.
        circle(12f, 12f, 8.2f)
        moveTo(12f, 10.8f)
        lineTo(12f, 15.8f)
        circle(12f, 7.8f, 0.7f)
    }
}

// Builds a 24x24 outline icon: the path is stroked in black, not filled.
private fun profileIcon(
    name: String,
    block: PathBuilder.() -> Unit,
): ImageVector {
    // Because fill is null, closed shapes show only their outlines and the fill type has no
    // visible effect. The miter limit matters only for miter joins, not round ones.
    return ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = PathBuilder().apply(block).nodes,
        pathFillType = DefaultFillType,
        name = "",
        fill = null,
        fillAlpha = 1f,
        stroke = SolidColor(Color.Black),
        strokeAlpha = 1f,
        strokeLineWidth = ProfileIconStrokeWidth,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
        strokeLineMiter = 4f,
    ).build()
}

// Approximates a circle with four cubic Bézier quarter arcs.
private fun PathBuilder.circle(centerX: Float, centerY: Float, radius: Float) {
    // A factor of 0.55 is close to the usual four-arc constant of about 0.5523. For example,
    // radius 2.8 gives control 1.54.
    val control = radius * 0.55f
    // The path runs top, right, bottom, left and back to top, which is clockwise with y pointing
    // down.
    moveTo(centerX, centerY - radius)
    curveTo(
        centerX + control,
        centerY - radius,
        centerX + radius,
        centerY - control,
        centerX + radius,
        centerY,
    )
    curveTo(
        centerX + radius,
        centerY + control,
        centerX + control,
        centerY + radius,
        centerX,
        centerY + radius,
    )
    curveTo(
        centerX - control,
        centerY + radius,
        centerX - radius,
        centerY + control,
        centerX - radius,
        centerY,
    )
    curveTo(
        centerX - radius,
        centerY - control,
        centerX - control,
        centerY - radius,
        centerX,
        centerY - radius,
    )
    // The last arc already ends at the start point, so close() joins the stroke there instead of
    // leaving two caps.
    close()
}
