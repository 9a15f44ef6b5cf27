/*
 * Clears the view model's WebDAV message when the owning Compose disposable effect is disposed.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.DisposableEffectResult

import com.dorralin.moji.MojiViewModel

class WebDavMessageDisposable(
    private val viewModel: MojiViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.clearWebDavMessage()
    }
}
