/*
 * Turns a per-item key lambda into an index-based one that returns key(items[index]) for each
 * position.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.ContentItem

internal class ContentListKeyFunction(
    private val key: (ContentItem) -> Any,
    private val items: List<ContentItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
