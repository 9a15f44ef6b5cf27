/*
 * Resolves a list index to its choice's key through the supplied key function.
 */
package com.dorralin.moji.ui

internal class NavigationSortPageKey(
    private val key: (NavigationChoice) -> Any,
    private val items: List<NavigationChoice>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }

}
