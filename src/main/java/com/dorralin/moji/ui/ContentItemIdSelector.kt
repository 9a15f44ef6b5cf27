/*
 * Maps a content item to its id, for use as a key selector.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.ContentItem

internal object ContentItemIdSelector : (ContentItem) -> String {
    override fun invoke(p1: ContentItem): String = p1.id
}
