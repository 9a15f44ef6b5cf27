/*
 * Turns an item-based content-type function into an index-based one by applying it to the option
 * at that index.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.ContentSort

internal class SortOptionGridItemContentType(
    private val contentType: (Any) -> Any?,
    private val options: List<ContentSort>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return  contentType(options[index])
    }
}
