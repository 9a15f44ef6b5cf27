package com.dorralin.moji.data

/**
 * Holds the first clips, notes and quick notes as one unit.
 */
internal data class StarterContent(
    val clips: List<Clip>,
    val notes: List<Note>,
    val quickNotes: List<QuickNote>
)
