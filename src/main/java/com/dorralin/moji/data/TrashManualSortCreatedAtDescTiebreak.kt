/*
 * Wraps a base comparator and, only when it reports a tie, orders by createdAt, newest first.
 */
package com.dorralin.moji.data

/**
 * `base` 相同时按 `createdAt` 从新到旧；用于 `trashSearchPage`。
 */
class TrashManualSortCreatedAtDescTiebreak(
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
            // The operands are swapped, so createdAt 200 sorts before 100, and equal values still
            // return 0.
            compareValues(second.createdAt, first.createdAt)
        }
    }
}
