/*
 * WebViewClient for the offline parsing view: once the engine page finishes loading, it asks
 * window.MojiArticleExtractor.extract to parse the stored HTML and page URL. The decoded string
 * result, a decode failure or an engine-page load error each go to ExtractFinisher.finish,
 * together with the shared completed flag, the WebView and the continuation.
 */
package com.dorralin.moji.data

import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CancellableContinuation
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class ExtractWebViewClient(
    private val html: String,
    private val pageUrl: String,
    private val extractor: WebViewArticleExtractor,
    private val completed: Ref.BooleanRef,
    private val webView: WebView,
    private val continuation: CancellableContinuation<String>
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Run the injected extractor script on the raw HTML once the engine page is ready.
        view.evaluateJavascript(
            "window.MojiArticleExtractor.extract(" +
                JSONObject.quote(html) + "," +
                JSONObject.quote(pageUrl) + ")",
            object : ValueCallback<String> {
                override fun onReceiveValue(value: String?) {
                    runCatching { extractor.javascriptString(value!!) }.onSuccess {
                        ExtractFinisher.finish(completed, webView, continuation, Result.success(it))
                    }.onFailure {
                        ExtractFinisher.finish(completed, webView, continuation, Result.failure(it))
                    }
                }
            }
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        ExtractFinisher.finish(
            completed,
            webView,
            continuation,
            Result.failure(IllegalStateException("正文引擎加载失败：$description"))
        )
    }
}
