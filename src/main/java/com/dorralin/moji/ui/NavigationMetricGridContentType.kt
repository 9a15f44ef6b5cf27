/*
 * Turns a per-choice content-type lambda into an index lookup over a fixed choice list.
 */
package com.dorralin.moji.ui

internal class NavigationMetricGridContentType(
    private val contentType: (NavigationChoice) -> Any?,
    private val items: List<NavigationChoice>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType.invoke(items[index])

}
