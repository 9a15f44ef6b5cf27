package com.dorralin.moji.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons the app's panels share, taken from the rounded Material set. */
object MojiIcons {
    val Close: ImageVector get() = Icons.Rounded.Close
}
