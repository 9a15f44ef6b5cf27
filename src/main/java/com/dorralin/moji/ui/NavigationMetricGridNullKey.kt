/*
 * A key function that returns null for every NavigationMetricItem it receives.
 */
package com.dorralin.moji.ui

internal object NavigationMetricGridNullKey : Function1<NavigationMetricItem, Nothing?> {
    override fun invoke(item: NavigationMetricItem): Nothing? {
        return null
    }
}
