/*
 * Bridges an evaluateJavascript callback to a waiting coroutine: javascriptString decodes the
 * JSON-encoded script value, and the continuation resumes with that string or with the failure.
 */
package com.dorralin.moji.data

import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class EvaluateCallback(
    private val continuation: CancellableContinuation<String>,
    private val extractor: WebViewArticleExtractor
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // The continuation may already have been cancelled.
        if (!continuation.isActive) return
        // A null value makes !! throw, which also resumes the continuation as a failure.
        runCatching { extractor.javascriptString(value!!) }.onSuccess {
            continuation.resume(it)
        }.onFailure {
            continuation.resumeWithException(it)
        }
    }
}
