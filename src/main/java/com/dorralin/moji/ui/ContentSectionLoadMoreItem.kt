/*
 * Draws the footer row of the content list and asks for more content. The effect runs on first
 * composition and again on each key change. Each run marks a request as made and calls onLoadMore.
 * The 48dp box then shows a loading indicator while loadingMoreContent is set, or otherwise a text
 * button that calls onLoadMore again.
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
import com.dorralin.moji.MojiUiState

internal class ContentSectionLoadMoreItem(
    private val state: MojiUiState,
    private val onLoadMore: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // This starts false and becomes true only once the effect has first run, so the box stays
        // empty until then.
        var loadMoreRequested by remember { mutableStateOf(false) }
        // Requests the next page whenever the list size, query or kind changes.
        LaunchedEffect(state.content.size, state.query, state.contentKind) {
            loadMoreRequested = true
            onLoadMore()
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            contentAlignment = Alignment.Center
        ) {
            if (state.loadingMoreContent) {
                MojiLoading()
            } else {
                if (loadMoreRequested) {
                    TextButton(onClick = onLoadMore) {
                        Text("加载更多")
                    }
                }
            }
        }
    }
}
