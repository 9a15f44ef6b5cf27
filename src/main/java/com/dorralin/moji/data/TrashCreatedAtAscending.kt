/*
 * Orders items by createdAt, oldest first, and items with the same value tie.
 */
package com.dorralin.moji.data

/** 按 `createdAt` 升序；用于 `trashSearchPage`。 */
class TrashCreatedAtAscending : Comparator<ContentItem> {
    override fun compare(
        first: ContentItem,
        second: ContentItem,
    ): Int = compareValues(first.createdAt, second.createdAt)
}
