/*
 * Adapts an (index, note) key function to an index-only one by looking the note up in items.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.QuickNote

internal class QuickNotesItemKey(
    private val key: (Int, QuickNote) -> Any,
    private val items: List<QuickNote>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
