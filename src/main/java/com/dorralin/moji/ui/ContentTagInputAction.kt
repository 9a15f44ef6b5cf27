/*
 * Adapts tag text entry into a callback that takes a String. Each call sends the typed text to
 * onMetadataTextInput, together with the captured current tags, input state, editable flag, item,
 * view model, and the tag, category and starred states, and returns that function's result.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem

class ContentTagInputAction(
    private val currentTags: List<*>,
    private val tagInput: MutableState<*>,
    private val editable: Boolean,
    private val item: ContentItem,
    private val viewModel: MojiViewModel,
    private val tags: MutableState<*>,
    private val category: MutableState<*>,
    private val starred: MutableState<*>,
) : (String) -> Any? {
    override fun invoke(text: String): Any? {
        return onMetadataTextInput(currentTags, tagInput, editable, item, viewModel, tags, category, starred, text)
    }
}
