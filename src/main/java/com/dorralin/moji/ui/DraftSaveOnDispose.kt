/*
 * When the owning Compose effect is disposed, hands an editable, dirty draft and its title and
 * body states to saveDetachedDraft.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem

// Persists unsaved edits when the editor leaves composition.
class DraftSaveOnDispose(
    private val dirtyState: MutableState<Boolean>,
    private val canEditState: State<Boolean>,
    private val viewModel: MojiViewModel,
    private val item: ContentItem,
    private val titleState: MutableState<String>,
    private val bodyState: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // A read-only or already clean editor is left alone on disposal.
        if (canEditState.value && dirtyState.value) {
            saveDetachedDraft(dirtyState, viewModel, item, titleState, bodyState, canEditState)
        }
    }
}
