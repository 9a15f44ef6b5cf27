package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel

/**
 * Passes the url unchanged to the view model's clipUrl.
 */
private class ClipUrlRef(
    private val viewModel: MojiViewModel,
) : (String) -> Unit {
    override fun invoke(url: String) {
        viewModel.clipUrl(url)
    }
}
