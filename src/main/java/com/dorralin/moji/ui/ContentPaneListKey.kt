/*
 * Adapts an item-based key function to row indices by applying key to items[index]. An index
 * outside the list throws.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.ContentItem

class ContentPaneListKey(
    private val key: Function1<ContentItem, Any>,
    private val items: List<ContentItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return this@ContentPaneListKey.key.invoke(this@ContentPaneListKey.items.get(index))
    }
}
