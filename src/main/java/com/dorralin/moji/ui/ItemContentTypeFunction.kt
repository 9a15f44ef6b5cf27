/*
 * Turns an item-based content-type getter into a lookup by list index.
 */
package com.dorralin.moji.ui

private class ItemContentTypeFunction(private val items: List<Any?>, private val contentTypeGetter: (Any?) -> Any?) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeGetter(items[index])
}
