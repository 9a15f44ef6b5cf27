/*
 * A callable object holding the view model; each invocation forwards to confirmReclip.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel

private class ConfirmReclipRef(
    private val viewModel: MojiViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmReclip()
    }
}
