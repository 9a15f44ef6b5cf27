/*
 * A callable object holding the view model; each invocation calls cancelReclip on it.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel

private class CancelReclipRef(
    private val viewModel: MojiViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelReclip()
    }
}
