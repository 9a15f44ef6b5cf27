/*
 * Orders by starred with the operands swapped, which reverses its natural order.
 */
package com.dorralin.moji.data

/** 已加星的排在前；用于 `trashSearchPage`。 */
class TrashStarredDescending : Comparator<ContentItem> {
    override fun compare(
        first: ContentItem,
        second: ContentItem,
    ): Int = compareValues(second.starred, first.starred)
}
