/*
 * Key function that returns null for any choice, since Nothing? admits only null.
 */
package com.dorralin.moji.ui

internal object NavigationSortPageNoKey : (NavigationChoice) -> Nothing? {
    override fun invoke(item: NavigationChoice): Nothing? {
        return null
    }

}
