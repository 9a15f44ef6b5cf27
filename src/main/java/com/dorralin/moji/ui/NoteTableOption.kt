/*
 * Describes one table command entry, with its label, icon and flags for destructive or disabled
 * choices.
 */
package com.dorralin.moji.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NoteTableOption(
    val command: String,
    val label: String,
    val icon: ImageVector,
    val destructive: Boolean = false,
    val enabled: Boolean = true,
)
