/*
 * Holds a start and end offset, a query, a title, an item and three states, and acts as a callback
 * run with a ReaderWebView, passing all of them plus that view to readerPageLoaded.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState
import com.dorralin.moji.data.ContentItem

internal class ContentDetailLambda42(
    private val startOffset: Int,
    private val endOffset: Int,
    private val query: String,
    private val title: String,
    private val item: ContentItem,
    private val stateA: MutableState<*>,
    private val stateB: MutableState<*>,
    private val stateC: MutableState<*>,
) : (ReaderWebView) -> Unit {
    override fun invoke(p1: ReaderWebView) = readerPageLoaded(
        startOffset,
        endOffset,
        query,
        title,
        item,
        stateA,
        stateB,
        stateC,
        p1,
    )
}
