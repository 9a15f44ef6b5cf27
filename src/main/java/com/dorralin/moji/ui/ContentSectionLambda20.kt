/*
 * Stores every argument that contentSectionBody20 needs and replays that call when invoked with a
 * Composer and an Int. The eighteen constructor values, including the three changed values, are
 * fixed when the object is built, so each invoke passes the same items, callbacks, list state,
 * padding and modifier. Only composer and flags come from the caller.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.dorralin.moji.data.ContentItem

class ContentSectionLambda20(
    private val items: List<ContentItem>,
    private val query: String,
    private val isRefreshing: Boolean,
    private val selectionMode: Boolean,
    private val loadingMoreContent: Boolean,
    private val onOpen: (ContentItem) -> Unit,
    private val onToggleStar: (ContentItem) -> Unit,
    private val onLongPress: (ContentItem) -> Unit,
    private val onLoadMore: () -> Unit,
    private val canLoadMore: Boolean,
    private val selectedIds: Set<String>,
    private val hasFilter: Boolean,
    private val listState: LazyListState,
    private val contentPadding: PaddingValues,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer, Int, Any> {
    /**
     * Arguments go out in constructor order, with composer and flags added last. The result of
     * contentSectionBody20 is returned unchanged.
     */
    override fun invoke(composer: Composer, flags: Int): Any {
        return contentSectionBody20(
            items, 
            query, 
            isRefreshing, 
            selectionMode, 
            loadingMoreContent, 
            onOpen, 
            onToggleStar, 
            onLongPress, 
            onLoadMore, 
            canLoadMore, 
            selectedIds, 
            hasFilter, 
            listState, 
            contentPadding, 
            modifier, 
            changed, 
            changed1, 
            changed2, 
            composer, 
            flags
        )
    }
}
