/*
 * No-argument callback whose only effect is calling navigateBackFromContent on the captured view
 * model.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel

internal class ContentDetailNavigateBack(private val model: MojiViewModel) : () -> Unit {
    override fun invoke() {
        model.navigateBackFromContent()
    }
}
