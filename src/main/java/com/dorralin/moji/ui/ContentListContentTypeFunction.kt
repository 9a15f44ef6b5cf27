/*
 * Turns a per-item content-type lambda into an index-based one by reading items at the given
 * position.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.ContentItem

internal class ContentListContentTypeFunction(
    private val contentType: (ContentItem) -> Any?,
    private val items: List<ContentItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
