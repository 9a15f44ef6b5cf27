/*
 * Lists two ways a note selection can be colored: highlight or text.
 */
package com.dorralin.moji.ui

internal enum class NoteSelectionColorMode {
    HIGHLIGHT,
    TEXT,
}
