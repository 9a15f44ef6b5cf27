/*
 * Puts items with an ord ahead of those without, because false sorts before true.
 */
package com.dorralin.moji.data

/** `ord` 为空的排在非空之后；用于 `trashSearchPage`。 */
class TrashOrdAbsentFlag : Comparator<ContentItem> {
    override fun compare(
        first: ContentItem,
        second: ContentItem,
    ): Int = compareValues(first.ord == null, second.ord == null)
}
