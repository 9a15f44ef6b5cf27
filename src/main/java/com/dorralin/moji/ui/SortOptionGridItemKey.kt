/*
 * Turns an item-based key function into an index-based one, keyed by the option at each index.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.ContentSort

internal class SortOptionGridItemKey(
    private val key: (Any) -> Any,
    private val options: List<ContentSort>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return  key(options[index])
    }
}
