package com.dorralin.moji.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem

import kotlinx.coroutines.CoroutineScope

/** Receives a [Uri] and forwards it with the captured editor state to [onNoteUriResult]. */
class NoteUriResultLambda(
    val flag: Boolean,
    val context: Context,
    val scope: CoroutineScope,
    val viewModel: MojiViewModel,
    val controller: NoteEditorController,
    val mutableState: MutableState<*>,
    val secondMutableState: MutableState<*>,
    val item: ContentItem,
    val thirdMutableState: MutableState<*>,
    val longState: MutableLongState,
    val secondLongState: MutableLongState,
    val fourthMutableState: MutableState<*>
) : (Uri?) -> Unit {
    /**
     * uri may be null and is passed on unchanged as the last argument. The four MutableState<*>
     * and two MutableLongState parameters share types, so a reordering would still compile.
     */
    override fun invoke(uri: Uri?) {
        onNoteUriResult(
            flag, context, scope, viewModel, controller, mutableState, secondMutableState, item,
            thirdMutableState, longState, secondLongState, fourthMutableState, uri
        )
    }
}
