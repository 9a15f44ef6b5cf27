/*
 * Returns a null content type for every grid index.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.QuickNote

internal class QuickNotesItemType(private val items: List<QuickNote>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws when index is out of range.
        items[index]
        return null
    }
}
