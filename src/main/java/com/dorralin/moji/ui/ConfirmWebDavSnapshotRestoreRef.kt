/*
 * A callable object holding the view model; each invocation calls its confirmWebDavSnapshotRestore
 * and nothing else.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel

private class ConfirmWebDavSnapshotRestoreRef(
    private val viewModel: MojiViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmWebDavSnapshotRestore()
    }
}
