/*
 * Wraps the metadata-confirm step as a no-argument function object. The constructor captures the
 * view model, the item, the tag list and the sheet's mutable states, and each invoke forwards them
 * all to onMetadataConfirm and returns its result.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem

class ContentMetadataSaveAction(
    private val viewModel: MojiViewModel,
    private val item: ContentItem,
    private val tags: List<*>,
    private val title: MutableState<*>,
    private val memo: MutableState<*>,
    private val category: MutableState<*>,
    private val starred: MutableState<*>,
    private val panelClosing: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? {
        return onMetadataConfirm(viewModel, item, tags, title, memo, category, starred, panelClosing)
    }
}
