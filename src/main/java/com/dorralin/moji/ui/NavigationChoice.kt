/*
 * One navigation entry's text, icon, selection state and optional count, with a click callback and
 * optional edit and delete callbacks.
 */
package com.dorralin.moji.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavigationChoice(
    val label: String,
    val description: String,
    val selected: Boolean,
    val icon: ImageVector,
    val count: Int? = null,
    val onEdit: (() -> Unit)? = null,
    val onDelete: (() -> Unit)? = null,
    val onClick: () -> Unit,
)
