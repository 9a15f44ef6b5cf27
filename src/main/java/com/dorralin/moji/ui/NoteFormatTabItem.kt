/*
 * Pairs a NoteFormatTab with the display text shown for it.
 */
package com.dorralin.moji.ui

internal data class NoteFormatTabItem(
    val tab: NoteFormatTab,
    val label: String,
)
