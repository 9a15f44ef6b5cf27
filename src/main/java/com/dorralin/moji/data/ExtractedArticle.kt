/*
 * Carries an extracted article's text, metadata, capture report and assets. From the report it
 * derives whether the text is usable and whether a rendered fallback capture is needed.
 */
package com.dorralin.moji.data

data class ExtractedArticle(
    val title: String,
    val content: String,
    val excerpt: String?,
    val author: String?,
    val cover: String?,
    val favicon: String?,
    val faviconCandidates: List<String> = emptyList(),
    val canonicalUrl: String?,
    val siteName: String?,
    val language: String?,
    val publishedAt: Long?,
    val contentKind: String? = null,
    val captureReport: CaptureReport,
    val assets: List<ContentAssetRef> = emptyList(),
) {
    /**
     * Usable requires a report textLength of at least 40 and non-blank content.
     */
    val isUsable: Boolean
        get() = captureReport.textLength >= MIN_TEXT_LENGTH && content.isNotBlank()

    // A usable article only needs the rendered fallback when its content structure was not recognized.
    val needsRenderedFallback: Boolean
        get() = if (isUsable && captureReport.warnings.none {
                it == "\u6b63\u6587\u7f3a\u5c11\u53ef\u8bc6\u522b\u7684\u5185\u5bb9\u7ed3\u6784"
            }
        ) {
            false
        } else {
            // This branch is reached when the article is unusable or carries that warning; the
            // four image content kinds are exempt, while a null kind still needs the fallback.
            contentKind !in SUPPORTED_IMAGE_CONTENT_KINDS
        }

    companion object {
        const val MIN_TEXT_LENGTH = 40
        val SUPPORTED_IMAGE_CONTENT_KINDS = setOf(
            "weixin-image",
            "zhihu-pin",
            "taptap-image",
            "xiaohongshu-note",
        )
    }
}
