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
class NoteKeyboardActionLambda(
    val scope: CoroutineScope,
    val mutableState: MutableState<*>,
    val keyboardController: SoftwareKeyboardController?,
    val focusManager: FocusManager,
    val viewModel: MojiViewModel,
    val item: ContentItem,
    val flag: Boolean,
    val secondMutableState: MutableState<*>,
    val thirdMutableState: MutableState<*>,
    val controller: NoteEditorController,
    val longState: MutableLongState,
    val secondLongState: MutableLongState,
    val context: Context,
    val fourthMutableState: MutableState<*>
) : () -> Unit {
    /**
     * keyboardController may be null and is passed on unchecked, so onNoteKeyboardAction handles
     * that case. There are four MutableState<*> and two MutableLongState parameters of identical
     * types, so keep this order aligned with the callee's signature.
     */
    override fun invoke() {
        onNoteKeyboardAction(
            scope, mutableState, keyboardController, focusManager, viewModel, item, flag,
            secondMutableState, thirdMutableState, controller, longState, secondLongState, context,
            fourthMutableState
        )
    }
}
