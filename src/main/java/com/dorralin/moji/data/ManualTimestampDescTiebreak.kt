/*
 * Wraps a base comparator and, only when it reports a tie, orders by timestamp, newest first.
 */
package com.dorralin.moji.data

/** `base` 相同时按 `timestamp` 从新到旧；用于 `manualContentItems`。 */
class ManualTimestampDescTiebreak(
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
            // The operands are swapped, so timestamp 200 sorts before 100, and equal timestamps
            // still return 0.
            compareValues(second.timestamp, first.timestamp)
        }
    }
}
