/*
 * Bundles everything needed to leave the note editor from a keyboard action into one no-argument
 * callback. It captures the software keyboard controller, focus manager, editor controller, note
 * states, dirty and saved version counters, the isDefaultBlank flag and write access, then hands
 * them all to onNoteKeyboardAction when invoked.
 */
package com.dorralin.moji.ui

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem

import kotlinx.coroutines.CoroutineScope

/** Action that forwards the captured keyboard, focus and editor state to [onNoteKeyboardAction]. */
class NoteLeaveEditorAction(
    val scope: CoroutineScope,
    val dirtyState: MutableState<*>,
    val keyboardController: SoftwareKeyboardController?,
    val focusManager: FocusManager,
    val viewModel: MojiViewModel,
    val item: ContentItem,
    val isDefaultBlank: Boolean,
    val titleState: MutableState<*>,
    val bodyState: MutableState<*>,
    val controller: NoteEditorController,
    val dirtyVersionState: MutableLongState,
    val savedVersionState: MutableLongState,
    val context: Context,
    val bodyLimitWarningShownState: MutableState<*>,
    val writeAccess: Boolean
) : () -> Unit {
    override fun invoke() {
        // Arguments follow constructor order exactly; keyboardController is nullable and is passed
        // through as is, even when no keyboard controller is available.
        onNoteKeyboardAction(
            scope, dirtyState, keyboardController, focusManager, viewModel, item, isDefaultBlank,
            titleState, bodyState, controller, dirtyVersionState, savedVersionState, context,
            bodyLimitWarningShownState, writeAccess
        )
    }
}
