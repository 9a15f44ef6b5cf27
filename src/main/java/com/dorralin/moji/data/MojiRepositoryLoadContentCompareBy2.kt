package com.dorralin.moji.data

import java.util.Comparator

/**
 * Orders by title alone; case and locale rules come from the given comparator.
 */
private class MojiRepositoryLoadContentCompareBy2<T>(private val comparator: Comparator<String>) :
    Comparator<ContentItem> {
    override fun compare(a: ContentItem, b: ContentItem): Int = comparator.compare(a.title, b.title)
}
