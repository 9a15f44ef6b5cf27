package com.dorralin.moji.data

import java.util.Comparator
import kotlin.comparisons.compareValues

private class MojiRepositoryLoadContentThenByDescending4<T>(private val comparator: Comparator<ContentItem>) :
    Comparator<ContentItem> {
    /**
     * Breaks wrapped-comparator ties by putting the item with the larger createdAt first.
     */
    override fun compare(a: ContentItem, b: ContentItem): Int = comparator.compare(a, b).let { result ->
        if (result != 0) result else compareValues(b.createdAt, a.createdAt)
    }
}
