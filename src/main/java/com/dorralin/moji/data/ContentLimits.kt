/*
 * Size limits for notes and sync objects, plus a title normalizer.
 */
package com.dorralin.moji.data

const val MAX_NOTE_BODY_BYTES = 10 * 1024 * 1024
const val MAX_NOTE_TITLE_LENGTH = 1000
const val MAX_SYNC_OBJECT_BYTES = 10 * 1024 * 1024

fun normalizeNoteTitle(title: String): String {
    // Trimming runs before the cut, so leading spaces never use up the 1000-character limit.
    return title.trim().take(MAX_NOTE_TITLE_LENGTH)
}
