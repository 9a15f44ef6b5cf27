/*
 * Runs two HTML strings through WebViewArticleExtractor.extract under Robolectric, with
 * HtmlUnitWebView shadowing the WebView, and checks the fields of each result. The first page has
 * its metadata in head tags and an article element between a nav and a footer. The second page has
 * no metadata and puts its body in a markdown-body div next to a sidebar of links. Each extract
 * call runs inside whileMainLooperRuns, which keeps the main looper turning until the extraction
 * finishes.
 */
package com.dorralin.moji.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.webview.HtmlUnitWebView

/** The bundled engine (assets/clip-engine) run through WebViewArticleExtractor.extract. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HtmlUnitWebView::class])
class ArticleExtractorScriptTest {
    private val extractor = WebViewArticleExtractor(ApplicationProvider.getApplicationContext<Context>())

    @Test
    fun readsArticleAndMetadataOfBlogPageAndMarkedBodyOfDocsPage() {
        // The sentence is repeated six times so the article body is long. The docs page below is
        // short, and its report carries a warning about short text.
        val paragraph = "山路盘旋而上，云雾在松林之间慢慢散开，我们在半山腰的小亭里歇脚，看见远处的村庄升起炊烟。".repeat(6)
        val blog = whileMainLooperRuns {
            extractor.extract(
                """
                <html lang="zh-CN"><head><title>博客 | 山中记</title>
                <meta property="og:title" content="山中记"><meta property="og:site_name" content="山行博客">
                <meta name="author" content="李白"><meta name="description" content="一次登山的记录">
                <meta property="article:published_time" content="2024-05-01T08:00:00Z">
                <link rel="canonical" href="/posts/mountain"><link rel="icon" href="/favicon.png"></head>
                <body><nav>首页 归档 关于</nav>
                <article><h1>山中记</h1><p onclick="x()">$paragraph <a href="../about">关于作者</a></p>
                <picture><source srcset="img/peak.webp"><img src="img/peak.png" srcset="img/peak-2x.png 2x"></picture>
                <script>track()</script><p>下山时已是黄昏。</p></article><footer>版权所有</footer></body></html>
                """.trimIndent(),
                "https://blog.example/posts/2024/mountain.html",
            )
        }
        assertEquals("山中记", blog.title)
        assertEquals("李白", blog.author)
        assertEquals("一次登山的记录", blog.excerpt)
        assertEquals("山行博客", blog.siteName)
        assertEquals("zh-CN", blog.language)
        // The article:published_time meta value, converted to epoch milliseconds.
        assertEquals(1714550400000L, blog.publishedAt)
        // The canonical href starts with a slash, so it resolves against the page origin, not the
        // page's directory.
        assertEquals("https://blog.example/posts/mountain", blog.canonicalUrl)
        assertEquals(listOf("https://blog.example/favicon.png"), blog.faviconCandidates)
        // The cover is the img src, resolved against the page directory /posts/2024/. It is
        // neither the picture's source srcset nor the 2x srcset candidate.
        assertEquals("https://blog.example/posts/2024/img/peak.png", blog.cover)
        assertTrue(blog.content, blog.content.contains("src=\"https://blog.example/posts/2024/img/peak.png\""))
        // ../about climbs from /posts/2024/ to /posts/about.
        assertTrue(blog.content.contains("href=\"https://blog.example/posts/about\""))
        // Script and source elements, srcset and onclick attributes are stripped, and the nav and
        // footer text stays out of the content.
        assertFalse(blog.content, Regex("<script|<source|srcset|onclick|归档|版权").containsMatchIn(blog.content))
        assertEquals("article", blog.contentKind)
        // Only the img counts, so the picture's source element does not add a second image.
        assertEquals(1, blog.captureReport.totalImages)
        assertEquals("complete", blog.captureReport.status)
        assertFalse(blog.needsRenderedFallback)

        val docs = whileMainLooperRuns {
            extractor.extract(
                """
                <html><head><title>API 指南</title></head><body>
                <div class="sidebar"><ul><li><a href="/a">入门</a></li><li><a href="/b">进阶</a></li></ul></div>
                <div class="markdown-body"><h2>安装</h2><pre>npm install engine</pre><p>装好以后即可调用。</p></div>
                </body></html>
                """.trimIndent(),
                "https://docs.example/guide/",
            )
        }
        assertEquals("API 指南", docs.title)
        assertTrue(docs.content.contains("npm install engine"))
        assertFalse(docs.content.contains("进阶"))
        assertNull(docs.author)
        // The page has no canonical link, so canonicalUrl stays null instead of taking the page
        // URL.
        assertNull(docs.canonicalUrl)
        assertTrue(docs.faviconCandidates.isEmpty())
        // The short body gives this one warning and a partial status, where the blog page was
        // complete.
        assertEquals(listOf("正文较短，可能未完整加载"), docs.captureReport.warnings)
        assertEquals("partial", docs.captureReport.status)
    }
}
