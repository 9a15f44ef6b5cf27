package com.dorralin.moji.data

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Arguments are swapped, so the newest created item sorts first.
 */
private class MojiRepositoryLoadContentCompareByDescending3<T> : Comparator<ContentItem> {
    override fun compare(a: ContentItem, b: ContentItem): Int = compareValues(b.createdAt, a.createdAt)
}
