/*
 * Builds the rows of a lazy list from captured values. Invoke passes the eleven constructor values
 * to contentSectionLazyList in declaration order, with the LazyListScope last.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.dorralin.moji.data.ContentItem

class ContentSectionRows(
    private val items: List<ContentItem>,
    private val isRefreshing: Boolean,
    private val query: String,
    private val onOpen: (ContentItem) -> Unit,
    private val onToggleStar: (ContentItem) -> Unit,
    private val onLongPress: (ContentItem) -> Unit,
    private val selectionMode: Boolean,
    private val selectedIds: Set<String>,
    private val loadingMoreContent: Boolean,
    private val onLoadMore: () -> Unit,
    private val canLoadMore: Boolean,
) : Function1<LazyListScope, Any> {
    /**
     * The values are fixed per instance, so showing different items or flags needs a new
     * ContentSectionRows. Whatever contentSectionLazyList returns is passed back.
     */
    override fun invoke(listScope: LazyListScope): Any {
        return contentSectionLazyList(
            items, 
            isRefreshing, 
            query, 
            onOpen, 
            onToggleStar, 
            onLongPress, 
            selectionMode, 
            selectedIds, 
            loadingMoreContent, 
            onLoadMore, 
            canLoadMore, 
            listScope
        )
    }
}
