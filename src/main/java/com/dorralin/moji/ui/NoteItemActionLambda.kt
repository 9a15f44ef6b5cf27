package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem

/** Action without arguments; forwards the captured note state to [noteItemAction]. */
class NoteItemActionLambda(
    val mutableState: MutableState<*>,
    val state: State<*>,
    val viewModel: MojiViewModel,
    val item: ContentItem,
    val secondMutableState: MutableState<*>,
    val thirdMutableState: MutableState<*>
) : () -> Unit {
    /**
     * Keep the argument order aligned with noteItemAction. The three MutableState<*> values share
     * one type, so a swap would still compile.
     */
    override fun invoke() {
        noteItemAction(mutableState, state, viewModel, item, secondMutableState, thirdMutableState)
    }
}
