package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel

/**
 * Callable object that forwards to the view model's closeClipDialog.
 */
private class CloseClipDialogRef(
    private val viewModel: MojiViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeClipDialog()
    }
}
