/*
 * Wraps pasteIntoNote as a no-argument function bound to the context and editor controller given
 * at construction.
 */
package com.dorralin.moji.ui

import android.content.Context

internal class NotePasteAction(
    private val context: Context,
    private val controller: NoteEditorController,
) : () -> Unit {
    override fun invoke() {
                        pasteIntoNote(context, controller)
                    }
}
