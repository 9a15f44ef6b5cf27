package com.dorralin.moji.data

import java.util.Comparator
import kotlin.comparisons.compareValues

private class MojiRepositoryLoadContentThenBy1<T>(private val comparator: Comparator<ContentItem>) :
    Comparator<ContentItem> {
    /**
     * Only when the wrapped comparator ties, the older updatedAt sorts first.
     */
    override fun compare(a: ContentItem, b: ContentItem): Int = comparator.compare(a, b).let { result ->
        if (result != 0) result else compareValues(a.updatedAt, b.updatedAt)
    }
}
