/*
 * Adapts an (index, note) span function to the grid's (scope, index) signature by fetching the
 * note from items at that index.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.dorralin.moji.data.QuickNote

internal class QuickNotesItemSpan(
    private val span: (LazyGridItemSpanScope, Int, QuickNote) -> GridItemSpan,
    private val items: List<QuickNote>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An out-of-range index throws before span is called.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
