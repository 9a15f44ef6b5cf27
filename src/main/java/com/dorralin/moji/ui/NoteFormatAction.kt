/*
 * One format button's icon, label, active flag (false by default) and click handler.
 */
package com.dorralin.moji.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NoteFormatAction(
    val icon: ImageVector,
    val label: String,
    val active: Boolean = false,
    val onClick: () -> Unit,
)
