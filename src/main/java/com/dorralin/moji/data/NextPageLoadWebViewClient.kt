/*
 * WebViewClient that settles a wait for the page's next document. A finished page reports success,
 * while a main-frame error, a fatal SSL error or a lost render process reports an
 * IllegalStateException. Every outcome goes through awaitNextPageLoadFinish with the same
 * completed flag and continuation.
 */
package com.dorralin.moji.data

import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CancellableContinuation
import kotlin.jvm.internal.Ref

internal class NextPageLoadWebViewClient(
    private val completed: Ref.BooleanRef,
    private val continuation: CancellableContinuation<Unit>,
    private val extractor: WebViewArticleExtractor
) : WebViewClient() {
    override fun onPageFinished(view: WebView, finishedUrl: String) {
        super.onPageFinished(view, finishedUrl)
        extractor.awaitNextPageLoadFinish(completed, continuation, Result.success(Unit))
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Only a failing main document aborts the wait; sub-resource errors are ignored.
        if (request.isForMainFrame) {
            extractor.awaitNextPageLoadFinish(
                completed,
                continuation,
                Result.failure(IllegalStateException("动态页面加载失败：${error.description}"))
            )
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Never proceed past a certificate error; only fatal ones fail the load.
        handler.cancel()
        // A null current URL becomes empty, and isFatalSslError treats an empty host as fatal, so
        // the load fails.
        val pageUrl = view.url.orEmpty()
        if (extractor.isFatalSslError(error, pageUrl)) {
            extractor.awaitNextPageLoadFinish(
                completed,
                continuation,
                Result.failure(IllegalStateException(extractor.sslErrorMessage(error, pageUrl)))
            )
        }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        extractor.awaitNextPageLoadFinish(
            completed,
            continuation,
            Result.failure(IllegalStateException("网页渲染进程已经终止"))
        )
        // Returning true tells the framework that the app handled the render-process loss, so the
        // app process is not killed.
        return true
    }
}
