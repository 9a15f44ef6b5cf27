/*
 * Chooses between two top-bar layouts based on the visible flag, while sharing five reader states
 * with the rest of the screen. Search edits write the query and reset the index, then drive the
 * stored WebView's find API. This class never sets nonzero match or index values; it only reads
 * those states and resets them to zero.
 */
package com.dorralin.moji.ui

import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.ui.components.DocumentSearchContent

/** Top bar content: find-in-page controls while searching, otherwise the item's title. */
internal class ContentDetailSearchContent(
    private val readerSearchText: MutableState<String>,
    private val readerSearchIndex: MutableIntState,
    private val readerSearchMatches: MutableIntState,
    private val readerWebView: MutableState<WebView?>,
    private val showReaderSearch: MutableState<Boolean>,
    private val item: ContentItem,
) {
    @Composable
    operator fun invoke(visible: Boolean) {
        if (visible) {
            // onPrevious and onNext only step through matches with findNext(false) and
            // findNext(true) and leave readerSearchIndex alone, while onClose empties the text,
            // zeroes count and index and clears highlights before hiding search.
            DocumentSearchContent(
                query = readerSearchText.value,
                currentIndex = readerSearchIndex.intValue,
                matchCount = readerSearchMatches.intValue,
                onQueryChange = { value ->
                    readerSearchText.value = value
                    readerSearchIndex.intValue = 0
                    if (value.isBlank()) {
                        // A blank query such as three spaces never reaches findAllAsync; the count
                        // drops to 0 and highlights are cleared instead.
                        readerSearchMatches.intValue = 0
                        // The safe call makes every WebView operation here a no-op while
                        // readerWebView holds null.
                        readerWebView.value?.clearMatches()
                    } else {
                        // The index was already reset to 0 above, so each new nonblank query
                        // starts counting from its first match.
                        readerWebView.value?.findAllAsync(value)
                    }
                },
                onPrevious = {
                    readerWebView.value?.findNext(false)
                },
                onNext = {
                    readerWebView.value?.findNext(true)
                },
                onClose = {
                    readerSearchText.value = ""
                    readerSearchMatches.intValue = 0
                    readerSearchIndex.intValue = 0
                    readerWebView.value?.clearMatches()
                    showReaderSearch.value = false
                },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // A single line with an ellipsis keeps long titles from growing the bar, and the
                // font is pinned to 14sp with an 18sp line height over titleSmall.
                Text(
                    text = item.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall.copy(
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                    ),
                )
            }
        }
    }
}
