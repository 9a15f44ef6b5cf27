/*
 * Returns null as the content type for every item, so all rows share one type.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.ContentItem

object ContentListItemsNullType : Function1<ContentItem, Any?> {
    override fun invoke(item: ContentItem): Any? {
        return null
    }
}
