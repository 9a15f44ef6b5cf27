/*
 * A key function that returns null for every NavigationChoice it receives.
 */
package com.dorralin.moji.ui

internal object NavigationManageListNullKey : Function1<NavigationChoice, Nothing?> {
    override fun invoke(item: NavigationChoice): Nothing? {
        return null
    }
}
