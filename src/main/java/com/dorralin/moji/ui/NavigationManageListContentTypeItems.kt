/*
 * Maps a list index to the content type that contentType returns for that NavigationChoice.
 */
package com.dorralin.moji.ui

internal class NavigationManageListContentTypeItems(
    private val contentType: Function1<NavigationChoice, Any?>,
    private val items: List<NavigationChoice>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
