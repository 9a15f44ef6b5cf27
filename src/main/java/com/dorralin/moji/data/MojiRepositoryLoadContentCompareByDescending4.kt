package com.dorralin.moji.data

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Reversed createdAt order puts the newest created item first.
 */
private class MojiRepositoryLoadContentCompareByDescending4<T> : Comparator<ContentItem> {
    override fun compare(a: ContentItem, b: ContentItem): Int = compareValues(b.createdAt, a.createdAt)
}
