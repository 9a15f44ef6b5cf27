/*
 * A content-type function that returns null for every item, so no item carries a content type.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.ContentItem

internal object ContentListNoContentType : (ContentItem) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: ContentItem): Any? {
        return null
    }
}
