/*
 * Destroys the controller's WebView when the effect is disposed, then clears the reference so it
 * is not reused.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.DisposableEffectResult

internal class NoteEditorWebViewDisposer(
    private val controller: NoteEditorController
) : DisposableEffectResult {
    override fun dispose() {
                            controller.webView?.destroy()
                            controller.webView = null
    }
}
