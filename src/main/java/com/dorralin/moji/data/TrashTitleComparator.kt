/*
 * Compares items by title, using whatever string comparator the caller supplies.
 */
package com.dorralin.moji.data

/**
 * 用给定的比较器比较标题；用于 `trashSearchPage`。
 */
class TrashTitleComparator(
    private val comparator: Comparator<String>,
) : Comparator<ContentItem> {
    override fun compare(
        first: ContentItem,
        second: ContentItem,
    ): Int = comparator.compare(first.title, second.title)
}
