/*
 * Cancellation handler that stops its WebView's current load, whatever the cause.
 */
package com.dorralin.moji.data

import android.webkit.WebView

internal class PageLoadStopOnCancel(private val webView: WebView) : (Throwable?) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") cause: Throwable?) {
        webView.stopLoading()
    }
}
