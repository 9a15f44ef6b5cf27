package com.dorralin.moji.data

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * true sorts above false, and reversing that puts starred items first.
 */
private class MojiRepositoryLoadContentCompareByDescending2<T> : Comparator<ContentItem> {
    override fun compare(a: ContentItem, b: ContentItem): Int = compareValues(b.starred, a.starred)
}
