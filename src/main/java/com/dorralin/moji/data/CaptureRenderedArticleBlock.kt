/*
 * Packages a full rendered capture of one URL as a suspend function that delegates to
 * captureRenderedArticleLocked and ignores the scope argument.
 */
package com.dorralin.moji.data

import kotlinx.coroutines.CoroutineScope

internal class CaptureRenderedArticleBlock(
    private val extractor: WebViewArticleExtractor,
    private val url: String
) : suspend (CoroutineScope) -> RenderedArticle {
    override suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope): RenderedArticle =
        extractor.captureRenderedArticleLocked(url)
}
