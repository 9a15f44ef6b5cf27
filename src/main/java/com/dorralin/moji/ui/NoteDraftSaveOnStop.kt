/*
 * Holds the same six note values as the draft-save effect, but exposes them as a plain no-argument
 * callback that fits anywhere a () -> Unit is accepted.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem

/** Action without arguments; forwards the captured note state to [noteItemAction]. */
class NoteDraftSaveOnStop(
    val dirtyState: MutableState<*>,
    val latestEditableState: State<*>,
    val viewModel: MojiViewModel,
    val item: ContentItem,
    val titleState: MutableState<*>,
    val bodyState: MutableState<*>
) : () -> Unit {
    override fun invoke() {
        // Arguments go in constructor order; nothing is returned and no effect scope is involved.
        noteItemAction(dirtyState, latestEditableState, viewModel, item, titleState, bodyState)
    }
}
