package com.dorralin.moji.ui

import androidx.compose.ui.unit.Dp

/**
 * Holds the matched tag text with its start and end offsets.
 */
internal data class QuickNoteTagToken(val token: String, val start: Int, val end: Int, val caret: QuickNoteCaret)

/**
 * Caret position reported by the editor page, in dp within the editor.
 */
internal data class QuickNoteCaret(val left: Dp, val top: Dp, val bottom: Dp)

/**
 * The editor's plain text together with the tag being typed at the caret, if any.
 */
internal data class QuickNoteTagContext(val text: String, val token: QuickNoteTagToken?)
