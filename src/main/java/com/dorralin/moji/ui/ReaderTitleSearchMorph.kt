/*
 * Switches the reader's title area between its normal state and the search field with a 180 ms
 * crossfade driven by showReaderSearch.
 */
package com.dorralin.moji.ui

import android.webkit.WebView
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorralin.moji.data.ContentItem

@Composable
internal fun ReaderTitleSearchMorph(
    showReaderSearch: MutableState<Boolean>,
    readerSearchText: MutableState<String>,
    readerSearchIndex: MutableIntState,
    readerSearchMatches: MutableIntState,
    readerWebView: MutableState<WebView?>,
    item: ContentItem,
) {
    // While a fade runs, Crossfade composes the content for both the outgoing and the incoming
    // value. So the content from ContentDetailSearchContent is built twice, once with visible true
    // and once with false, and both share the same state holders.
    Crossfade(
        targetState = showReaderSearch.value,
        animationSpec = tween(durationMillis = 180),
        label = "reader-title-search-morph",
        content = { visible ->
            ContentDetailSearchContent(
                readerSearchText = readerSearchText,
                readerSearchIndex = readerSearchIndex,
                readerSearchMatches = readerSearchMatches,
                readerWebView = readerWebView,
                showReaderSearch = showReaderSearch,
                item = item,
            )(visible)
        },
    )
}
