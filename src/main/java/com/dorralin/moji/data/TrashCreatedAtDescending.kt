/*
 * Orders items by createdAt, newest first, by swapping the operands.
 */
package com.dorralin.moji.data

/** 按 `createdAt` 降序；用于 `trashSearchPage`。 */
class TrashCreatedAtDescending : Comparator<ContentItem> {
    override fun compare(
        first: ContentItem,
        second: ContentItem,
    ): Int = compareValues(second.createdAt, first.createdAt)
}
