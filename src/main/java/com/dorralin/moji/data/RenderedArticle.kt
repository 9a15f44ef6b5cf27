package com.dorralin.moji.data

/**
 * Keeps an extracted article together with the url it is paired with.
 */
data class RenderedArticle(
    val article: ExtractedArticle,
    val url: String,
)
