package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem

class NoteMetadataSheetsKtExternalSyntheticLambda32(
    private val viewModel: MojiViewModel,
    private val item: ContentItem,
    private val list: List<*>,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
) : () -> Any? {
    /**
     * Takes no argument: onMetadataConfirm gets only the values held since construction, including
     * the list as it was then.
     */
    override fun invoke(): Any? {
        return onMetadataConfirm(viewModel, item, list, state, state1, state2, state3, state4)
    }
}
