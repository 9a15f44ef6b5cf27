/*
 * Groups a title, Compose vector icon, intro text and string-pair sections.
 */
package com.dorralin.moji.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class AboutDocument(
    val title: String,
    val icon: ImageVector,
    val intro: String,
    val sections: List<Pair<String, String>>,
)
