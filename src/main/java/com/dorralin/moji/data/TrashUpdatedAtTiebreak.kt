/*
 * Wraps a base comparator and, only when it reports a tie, orders by updatedAt, oldest first.
 */
package com.dorralin.moji.data

/**
 * `base` 相同时按 `updatedAt` 升序（旧在前）；用于 `trashSearchPage`。
 */
class TrashUpdatedAtTiebreak(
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
            // Unlike the swapped tiebreaks, this one keeps the operand order, so updatedAt 10
            // sorts before 30.
            compareValues(first.updatedAt, second.updatedAt)
        }
    }
}
