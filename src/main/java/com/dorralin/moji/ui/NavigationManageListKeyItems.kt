/*
 * Maps a list index to the key that key computes for that NavigationChoice.
 */
package com.dorralin.moji.ui

internal class NavigationManageListKeyItems(
    private val key: Function1<NavigationChoice, Any>,
    private val items: List<NavigationChoice>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
