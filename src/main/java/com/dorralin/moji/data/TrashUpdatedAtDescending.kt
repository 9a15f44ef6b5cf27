/*
 * Orders items by updatedAt, newest first, by swapping the operands.
 */
package com.dorralin.moji.data

/** 按 `updatedAt` 降序；用于 `trashSearchPage`。 */
class TrashUpdatedAtDescending : Comparator<ContentItem> {
    override fun compare(
        first: ContentItem,
        second: ContentItem,
    ): Int = compareValues(second.updatedAt, first.updatedAt)
}
