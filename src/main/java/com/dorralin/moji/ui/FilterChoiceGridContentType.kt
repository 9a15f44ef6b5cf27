/*
 * Turns a per-item content-type function into an index-based one by reading the item at that index
 * from items.
 */
package com.dorralin.moji.ui

class FilterChoiceGridContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
