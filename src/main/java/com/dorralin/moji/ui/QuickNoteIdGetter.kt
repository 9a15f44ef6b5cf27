/*
 * Maps a quick note to its id; QuickNoteItem exposes it as key.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.QuickNote

internal object QuickNoteIdGetter : (QuickNote) -> String {
    override fun invoke(quickNote: QuickNote): String = quickNote.id
}
