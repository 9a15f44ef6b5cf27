package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem

class NoteMetadataSheetsKtExternalSyntheticLambda19(
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val flag: Boolean,
    private val item: ContentItem,
    private val viewModel: MojiViewModel,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
) : (List<*>) -> Any? {
    /**
     * Passes a changed list to onMetadataListChanged along with the held states, putting the new
     * list after them.
     */
    override fun invoke(list: List<*>): Any? {
        return onMetadataListChanged(state, state1, flag, item, viewModel, state2, state3, state4, list)
    }
}
