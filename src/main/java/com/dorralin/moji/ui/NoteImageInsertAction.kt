/*
 * Binds the editor context for inserting content from a Uri into a callback that takes a nullable
 * Uri. The captured values are the write-access flag, Android context, coroutine scope, view
 * model, editor controller, title and body states, item, dirty flag, dirty and saved version
 * counters and body-limit warning flag.
 */
package com.dorralin.moji.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem

import kotlinx.coroutines.CoroutineScope

/** Receives a [Uri] and forwards it with the captured editor state to [onNoteUriResult]. */
class NoteImageInsertAction(
    val writeAccess: Boolean,
    val context: Context,
    val scope: CoroutineScope,
    val viewModel: MojiViewModel,
    val controller: NoteEditorController,
    val titleState: MutableState<*>,
    val bodyState: MutableState<*>,
    val item: ContentItem,
    val dirtyState: MutableState<*>,
    val dirtyVersionState: MutableLongState,
    val savedVersionState: MutableLongState,
    val bodyLimitWarningShownState: MutableState<*>
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // The Uri is appended after all captured values and passed on even when it is null, so
        // onNoteUriResult decides what an empty result means.
        onNoteUriResult(
            writeAccess, context, scope, viewModel, controller, titleState, bodyState, item,
            dirtyState, dirtyVersionState, savedVersionState, bodyLimitWarningShownState, uri
        )
    }
}
