/*
 * Orders content items by timestamp, newest first, by swapping the operands.
 */
package com.dorralin.moji.data

/** 按时间戳从新到旧；用于 `contentItems`。 */
class ContentItemNewestFirst : Comparator<ContentItem> {
    override fun compare(
        first: ContentItem,
        second: ContentItem,
    ): Int = compareValues(second.timestamp, first.timestamp)
}
