package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel

/**
 * Callable object that forwards to the view model's continueAfterClipChallenge.
 */
private class ContinueAfterClipChallengeRef(
    private val viewModel: MojiViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.continueAfterClipChallenge()
    }
}
