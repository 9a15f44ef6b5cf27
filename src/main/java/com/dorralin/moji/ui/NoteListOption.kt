/*
 * A list-style choice pairing its stored value with a label and icon.
 */
package com.dorralin.moji.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NoteListOption(
    val value: String,
    val label: String,
    val icon: ImageVector,
)
