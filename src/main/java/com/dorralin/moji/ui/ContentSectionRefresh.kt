/*
 * Exposes viewModel.refresh as a reusable no-argument callback object.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel

internal class ContentSectionRefresh(
    private val viewModel: MojiViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
