/*
 * Cancellation handler that destroys its WebView, whatever the cancellation cause.
 */
package com.dorralin.moji.data

import android.webkit.WebView

internal class ExtractDestroyOnCancel(private val webView: WebView) : (Throwable?) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") cause: Throwable?) {
        webView.destroy()
    }
}
