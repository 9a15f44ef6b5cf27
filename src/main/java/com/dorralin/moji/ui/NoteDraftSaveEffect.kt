/*
 * Packages a note's dirty flag, latest editable state, title and body states, view model and item
 * into one callable object with the exact shape a DisposableEffect body needs, so an instance can
 * be handed straight to DisposableEffect.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem

/** Effect body for a DisposableEffect; forwards the captured note state to [noteItemEffect]. */
class NoteDraftSaveEffect(
    val dirtyState: MutableState<*>,
    val latestEditableState: State<*>,
    val viewModel: MojiViewModel,
    val item: ContentItem,
    val titleState: MutableState<*>,
    val bodyState: MutableState<*>
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // The effect scope goes in last, after the captured values in constructor order, and
        // whatever disposal result noteItemEffect builds is returned unchanged, so all cleanup
        // behaviour comes from there.
        return noteItemEffect(dirtyState, latestEditableState, viewModel, item, titleState, bodyState, scope)
    }
}
