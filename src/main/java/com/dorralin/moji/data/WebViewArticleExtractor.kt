package com.dorralin.moji.data

import java.net.URI

/**
 * A regex alternation. The escaped dot is literal, so article.article matches but articleXarticle
 * does not.
 */
const val ARTICLE_CONTENT_MARKERS =
    "article_content|article-detail|article\\.article|RichText|PostContent|zhuanlan|" +
        "content\\.article|main-content|entry-content|post-content|" +
        "article-body|article__content|hb-bbs-link__content|hb-article|" +
        "post__content|feed-detail|message-image-group|rich_media_content|js_content|" +
        "js_image_content|img_list|picture_page_info_list|tap-rich-content|topic-richtext|" +
        "moment-page__content|dtlanding|jsonData|blog-content-box|context6|" +
        "noteData|noteDetailMap"

const val MODERN_ARTICLE_CONTENT_MARKERS =
    "prose|mdx-content|markdown-body|vp-doc|theme-doc-markdown|doc-content|md-content|article-content"

// Pages on these hosts only show their content after scripts have run; malformed URLs count as not requiring it.
fun requiresRenderedContent(url: String): Boolean = runCatching {
    // URI.host is null when the URL has no host, so such URLs never match.
    val host = URI(url).host.orEmpty()
    host.equals("xiaoheihe.cn", ignoreCase = true) ||
        host.endsWith(".xiaoheihe.cn", ignoreCase = true)
}.getOrDefault(false)
