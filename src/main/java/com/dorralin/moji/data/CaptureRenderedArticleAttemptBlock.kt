/*
 * Wraps one rendered-capture attempt for a fixed URL and user agent as a suspend function, and
 * ignores the coroutine scope argument.
 */
package com.dorralin.moji.data

import kotlinx.coroutines.CoroutineScope

internal class CaptureRenderedArticleAttemptBlock(
    private val extractor: WebViewArticleExtractor,
    private val url: String,
    private val userAgent: String
) : suspend (CoroutineScope) -> RenderedArticle? {
    override suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope): RenderedArticle? =
        extractor.captureRenderedArticleAttempt(url, userAgent)
}
