/*
 * Holds an action's icon, label, tone (PRIMARY by default) and click handler.
 */
package com.dorralin.moji.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class SectionActionItem(
    val icon: ImageVector,
    val label: String,
    val tone: SectionActionTone = SectionActionTone.PRIMARY,
    val onClick: () -> Unit
)
