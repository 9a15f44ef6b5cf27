/*
 * Bundles one color option: a label, an optional Compose color, an active flag and its click
 * callback.
 */
package com.dorralin.moji.ui

import androidx.compose.ui.graphics.Color

internal data class NoteColorChoice(
    val label: String,
    val color: Color?,
    val active: Boolean,
    val onClick: () -> Unit,
)
