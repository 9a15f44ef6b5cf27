package com.dorralin.moji.data

import java.util.Comparator
import kotlin.comparisons.compareValues

private class MojiRepositoryLoadContentThenByDescending3<T>(private val comparator: Comparator<ContentItem>) :
    Comparator<ContentItem> {
    /**
     * Only when the wrapped comparator ties, the most recently updated item comes first.
     */
    override fun compare(a: ContentItem, b: ContentItem): Int = comparator.compare(a, b).let { result ->
        if (result != 0) result else compareValues(b.updatedAt, a.updatedAt)
    }
}
