/*
 * Maps a list index to the key that key computes for that NavigationMetricItem.
 */
package com.dorralin.moji.ui

internal class NavigationMetricGridKeyItems(
    private val key: Function1<NavigationMetricItem, Any>,
    private val items: List<NavigationMetricItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
