/*
 * Turns a per-item key function into an index-based one; an index outside items throws.
 */
package com.dorralin.moji.ui

class FilterChoiceGridKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
