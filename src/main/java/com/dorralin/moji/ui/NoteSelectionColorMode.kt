package com.dorralin.moji.ui

/**
 * Exactly two modes, HIGHLIGHT and TEXT.
 */
private enum class NoteSelectionColorMode {
    HIGHLIGHT,
    TEXT,
}
