/*
 * Adapts tag list changes into a callback that takes the new list. Each invoke passes that list to
 * onMetadataListChanged, together with the captured tag, category, starred, input and title
 * states, the editable flag, the item and the view model, and returns its result.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem

class ContentTagListChangeAction(
    private val tags: MutableState<*>,
    private val category: MutableState<*>,
    private val editable: Boolean,
    private val item: ContentItem,
    private val viewModel: MojiViewModel,
    private val starred: MutableState<*>,
    private val tagInput: MutableState<*>,
    private val title: MutableState<*>,
) : (List<*>) -> Any? {
    override fun invoke(list: List<*>): Any? {
        return onMetadataListChanged(tags, category, editable, item, viewModel, starred, tagInput, title, list)
    }
}
