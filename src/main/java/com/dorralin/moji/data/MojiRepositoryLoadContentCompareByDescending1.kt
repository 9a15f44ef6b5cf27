package com.dorralin.moji.data

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Arguments are swapped, so the most recently updated item sorts first.
 */
private class MojiRepositoryLoadContentCompareByDescending1<T> : Comparator<ContentItem> {
    override fun compare(a: ContentItem, b: ContentItem): Int = compareValues(b.updatedAt, a.updatedAt)
}
