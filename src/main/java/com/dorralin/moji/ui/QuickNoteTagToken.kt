package com.dorralin.moji.ui

/**
 * Holds the matched tag text with its start and end offsets.
 */
private data class QuickNoteTagToken(val token: String, val start: Int, val end: Int, val caret: QuickNoteCaret)
