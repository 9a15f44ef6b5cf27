package com.dorralin.moji.data

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ascending createdAt, so the oldest item sorts first.
 */
private class MojiRepositoryLoadContentCompareBy1<T> : Comparator<ContentItem> {
    override fun compare(a: ContentItem, b: ContentItem): Int = compareValues(a.createdAt, b.createdAt)
}
