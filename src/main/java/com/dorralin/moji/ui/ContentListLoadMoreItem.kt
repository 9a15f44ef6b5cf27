/*
 * Draws a 48dp-high footer row that requests the next page. The LaunchedEffect calls onLoadMore
 * once on first composition and again whenever the list size or query changes. While loadingMore
 * is true a loading indicator fills the row, otherwise a manual button appears.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorralin.moji.data.ContentItem

@Composable
internal fun LazyItemScope.ContentListLoadMoreItem(
    items: List<ContentItem>,
    query: String,
    onLoadMore: () -> Unit,
    loadingMore: Boolean
) {
    // Starts false, so nothing is drawn in the row until the effect has run at least once.
    var loadMoreRequested by remember { mutableStateOf(false) }
    // Requests the next page whenever the list size or the query changes.
    LaunchedEffect(items.size, query) {
        loadMoreRequested = true
        // Adding a page changes items.size, which restarts the effect and asks for the following
        // page.
        onLoadMore()
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        contentAlignment = Alignment.Center
    ) {
        if (loadingMore) {
            MojiLoading()
        } else if (loadMoreRequested) {
            // Tapping calls onLoadMore directly, without changing loadMoreRequested.
            TextButton(onClick = onLoadMore) {
                Text("加载更多")
            }
        }
    }
}
