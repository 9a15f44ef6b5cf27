package com.dorralin.moji.ui

/**
 * Which list the quick notes section shows: the main list or the recycle bin.
 */
enum class QuickNoteFilter {
    ALL,
    DELETED,
}
