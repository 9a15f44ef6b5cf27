/*
 * Wraps copySelectedNoteText as a no-argument function; selectedNoteText is read at each call, so
 * the latest selection is copied.
 */
package com.dorralin.moji.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class NoteSelectionCopyAction(
    private val context: Context,
    private val selectedNoteText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
                        copySelectedNoteText(context, selectedNoteText.value)
                    }
}
