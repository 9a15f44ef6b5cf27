/*
 * Wraps a base entry comparator and breaks its ties by key in ascending natural order.
 */
package com.dorralin.moji.data

/** `base` 相同时按 key 升序；用于 `quickNoteTagCounts`。 */
class TagNameTiebreak<K : Comparable<K>, V : Any>(
    private val base: Comparator<Map.Entry<K, V>>,
) : Comparator<Map.Entry<K, V>> {
    override fun compare(
        first: Map.Entry<K, V>,
        second: Map.Entry<K, V>,
    ): Int {
        val primary = base.compare(first, second)
        return if (primary != 0) {
            primary
        } else {
            // For example, with equal counts, key "a" sorts before "b", and only identical keys
            // still return 0.
            compareValues(first.key, second.key)
        }
    }
}
