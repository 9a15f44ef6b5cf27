/*
 * Defines four 24-unit toolbar icons, each built lazily on first access as a single stroked
 * outline path. toolbarOutline turns a PathBuilder block into that path with a black, round-capped
 * stroke. roundedRect adds a closed rectangle with quadratic corners, which the image and table
 * icons use as their frame.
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

val NoteImageToolbarIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "NoteToolbarImage",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).toolbarOutline {
        // Draws a 16 × 15 frame whose corners curve inward by 2.4 units.
        roundedRect(4f, 4.5f, 20f, 19.5f, 2.4f)
        // Draws a zigzag line along the lower part of the frame.
        moveTo(5.6f, 17.3f)
        lineTo(10.1f, 12.8f)
        lineTo(13f, 15.7f)
        lineTo(14.9f, 13.8f)
        lineTo(18.5f, 17.4f)
        // Four curves trace a circle of radius 1 centred at 8.55, 8.5, in the upper left of the
        // frame.
        moveTo(8.55f, 9.5f)
        curveTo(8f, 9.5f, 7.55f, 9.05f, 7.55f, 8.5f)
        curveTo(7.55f, 7.95f, 8f, 7.5f, 8.55f, 7.5f)
        curveTo(9.1f, 7.5f, 9.55f, 7.95f, 9.55f, 8.5f)
        curveTo(9.55f, 9.05f, 9.1f, 9.5f, 8.55f, 9.5f)
        close()
    }.build()
}

val NoteTableToolbarIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "NoteToolbarTable",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).toolbarOutline {
        roundedRect(4f, 4.5f, 20f, 19.5f, 2.2f)
        // Two vertical lines and one horizontal line split the frame into three columns and two
        // rows, six cells in all.
        moveTo(9.35f, 5.25f)
        lineTo(9.35f, 18.75f)
        moveTo(14.65f, 5.25f)
        lineTo(14.65f, 18.75f)
        moveTo(5f, 12f)
        lineTo(19f, 12f)
    }.build()
}

val NoteClipToolbarIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "NoteToolbarClip",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).toolbarOutline {
        // The top corners are rounded with cubic curves, and the bottom is cut into a notch that
        // meets at 11.25, 16.1.
        moveTo(5.5f, 6.2f)
        curveTo(5.5f, 5.1f, 6.4f, 4.2f, 7.5f, 4.2f)
        lineTo(15f, 4.2f)
        curveTo(16.1f, 4.2f, 17f, 5.1f, 17f, 6.2f)
        lineTo(17f, 19.5f)
        lineTo(11.25f, 16.1f)
        lineTo(5.5f, 19.5f)
        close()
    }.build()
}

val NoteQuickNoteToolbarIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "NoteToolbarQuickNote",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).toolbarOutline {
        // The top right corner is cut diagonally from 14.2, 4.5 to 19, 9.3, and the fold lines and
        // two text lines below are separate subpaths.
        moveTo(6.5f, 4.5f)
        lineTo(14.2f, 4.5f)
        lineTo(19f, 9.3f)
        lineTo(19f, 19.5f)
        lineTo(6.5f, 19.5f)
        close()
        moveTo(14.2f, 4.7f)
        lineTo(14.2f, 9.3f)
        lineTo(18.8f, 9.3f)
        moveTo(9.5f, 13f)
        lineTo(16f, 13f)
        moveTo(9.5f, 16.2f)
        lineTo(13.6f, 16.2f)
    }.build()
}

/**
 * Uses a fresh PathBuilder for each icon and returns the builder so that build() can be chained.
 */
private fun ImageVector.Builder.toolbarOutline(block: PathBuilder.() -> Unit): ImageVector.Builder {
    return addPath(
        pathData = PathBuilder().apply(block).nodes,
        pathFillType = DefaultFillType,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = ToolbarIconStrokeWidth,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    )
}

/**
 * Each corner uses a quadratic curve with the sharp corner as its control point; a radius above
 * half the width or height makes the straight segments run backwards.
 */
private fun PathBuilder.roundedRect(
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    radius: Float
) {
    moveTo(left + radius, top)
    lineTo(right - radius, top)
    quadTo(right, top, right, top + radius)
    lineTo(right, bottom - radius)
    quadTo(right, bottom, right - radius, bottom)
    lineTo(left + radius, bottom)
    quadTo(left, bottom, left, bottom - radius)
    lineTo(left, top + radius)
    quadTo(left, top, left + radius, top)
    close()
}

/**
 * The stroke width is in viewport units, so it scales with the 24-unit viewport.
 */
private const val ToolbarIconStrokeWidth = 1.7f
