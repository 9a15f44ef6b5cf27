package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel

/**
 * Callable object that forwards to the view model's dismissClipChallenge.
 */
private class DismissClipChallengeRef(
    private val viewModel: MojiViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissClipChallenge()
    }
}
