package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem

/**
 * Holds the sheet's state so each text edit can be passed to onMetadataTextInput, with the typed
 * text as the last argument.
 */
class NoteMetadataSheetsKtExternalSyntheticLambda17(
    private val list: List<*>,
    private val state: MutableState<*>,
    private val flag: Boolean,
    private val item: ContentItem,
    private val viewModel: MojiViewModel,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
) : (String) -> Any? {
    override fun invoke(text: String): Any? {
        return onMetadataTextInput(list, state, flag, item, viewModel, state2, state3, state4, text)
    }
}
