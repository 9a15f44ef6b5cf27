/*
 * Zero-argument callback that passes its stored note to onPick when invoked.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.ContentItem

private class NotePickAction(
    private val onPick: (ContentItem) -> Unit,
    private val note: ContentItem
) : () -> Unit {
    override fun invoke() {
        onPick(note)
    }
}
