/*
 * Orders map entries by value, largest first, so a count of 5 comes before 2 and equal values tie.
 */
package com.dorralin.moji.data

/** 标签按使用次数降序；用于 `quickNoteTagCounts`。 */
class TagCountDescending<K : Any, V : Comparable<V>> : Comparator<Map.Entry<K, V>> {
    override fun compare(
        first: Map.Entry<K, V>,
        second: Map.Entry<K, V>,
    ): Int = compareValues(second.value, first.value)
}
