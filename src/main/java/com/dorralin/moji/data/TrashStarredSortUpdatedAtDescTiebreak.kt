/*
 * Wraps a base comparator and, only when it reports a tie, orders by updatedAt, newest first.
 */
package com.dorralin.moji.data

/**
 * `base` 相同时按 `updatedAt` 从新到旧；用于 `trashSearchPage`。
 */
class TrashStarredSortUpdatedAtDescTiebreak(
    private val base: Comparator<ContentItem>,
) : Comparator<ContentItem> {
    override fun compare(
        first: ContentItem,
        second: ContentItem,
    ): Int {
        val primary = base.compare(first, second)
        return if (primary != 0) {
            primary
        } else {
            // The operands are swapped, so updatedAt 9 sorts before 4, and equal values still tie.
            compareValues(second.updatedAt, first.updatedAt)
        }
    }
}
