package com.dorralin.moji.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem
import kotlinx.coroutines.CoroutineScope

class NoteMetadataSheetsKtExternalSyntheticLambda6(
    private val state: MutableState<*>,
    private val scope: CoroutineScope,
    private val viewModel: MojiViewModel,
    private val item: ContentItem,
    private val context: Context,
    private val state1: MutableState<*>,
) : () -> Any? {
    /**
     * Takes no input: launchContentAction gets only the values held since construction, including
     * the coroutine scope and context.
     */
    override fun invoke(): Any? {
        return launchContentAction(state, scope, viewModel, item, context, state1)
    }
}
