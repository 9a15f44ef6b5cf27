/*
 * Wraps a base comparator and, only when it reports a tie, orders by updatedAt, newest first.
 */
package com.dorralin.moji.data

/**
 * `base` 相同时按 `updatedAt` 从新到旧；用于 `trashSearchPage`。
 */
class TrashRecentSortUpdatedAtDescTiebreak(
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
            // The operands are swapped, so updatedAt 50 sorts before 20, and equal values return
            // 0.
            compareValues(second.updatedAt, first.updatedAt)
        }
    }
}
