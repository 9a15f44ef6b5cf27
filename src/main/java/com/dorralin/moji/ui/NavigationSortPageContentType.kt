/*
 * Turns a per-choice content-type function into an index lookup for the sort page list.
 */
package com.dorralin.moji.ui

internal class NavigationSortPageContentType(
    private val contentType: (NavigationChoice) -> Any?,
    private val items: List<NavigationChoice>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
