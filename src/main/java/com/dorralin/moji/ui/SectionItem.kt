/*
 * Pairs a MainSection with the label and icon that represent it.
 */
package com.dorralin.moji.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.dorralin.moji.MainSection

data class SectionItem(
    val section: MainSection,
    val label: String,
    val icon: ImageVector
)
