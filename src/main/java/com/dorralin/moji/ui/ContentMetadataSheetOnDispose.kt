/*
 * Releases the print WebView when the disposable effect leaves composition. It destroys any view
 * that is held and clears the state, so a destroyed view is not handed out again.
 */
package com.dorralin.moji.ui

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ContentMetadataSheetOnDispose(
    private val printWebView: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        val view = printWebView.value
        view?.destroy()
        printWebView.value = null
    }
}
