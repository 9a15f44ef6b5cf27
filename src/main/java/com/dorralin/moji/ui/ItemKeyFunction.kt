/*
 * Turns an item-based key getter into a lookup by list index.
 */
package com.dorralin.moji.ui

private class ItemKeyFunction(private val items: List<Any?>, private val keyGetter: (Any?) -> Any) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyGetter(items[index])
}
