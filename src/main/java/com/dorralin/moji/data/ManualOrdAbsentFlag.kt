/*
 * Splits items into two groups, with items that have an ord placed before those without.
 */
package com.dorralin.moji.data

/** 手动排序分组：`ord` 非空的排在前；用于 `manualContentItems`。 */
class ManualOrdAbsentFlag : Comparator<ContentItem> {
    override fun compare(
        first: ContentItem,
        second: ContentItem,
    ): Int = compareValues(first.ord == null, second.ord == null)
}
