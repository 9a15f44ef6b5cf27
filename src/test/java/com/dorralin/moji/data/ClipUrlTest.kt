/*
 * Serves pages from a local ClipPageServer and clips them through MojiRepository.clipUrl, then
 * checks what the database and asset store hold afterwards. Each test puts an article page on the
 * server next to the shared PNG. It then calls share, which runs the repository call inside
 * whileMainLooperRuns so Robolectric's main looper keeps turning. The reclip test uses two steps:
 * prepareReclip loads the page again and assesses the change, and only applyReclip writes it to
 * the stored clip.
 */
package com.dorralin.moji.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.webview.HtmlUnitWebView

/**
 * Clipping a shared URL through MojiRepository.clipUrl, as the view model calls it: the page is
 * rendered by the WebView stand-in, read by the bundled engine and saved with its images.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HtmlUnitWebView::class])
class ClipUrlTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = ClipPageServer()
    private lateinit var repo: MojiRepository

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        repo = MojiRepository(app)
        // Each article page refers to img/peak.png. Relative to /post, that resolves to
        // /img/peak.png on this server.
        server.put("/img/peak.png", "image/png", CLIP_PNG_BYTES)
    }

    @After
    fun tearDown() = server.close()

    private fun article(title: String, text: String) = """
        <html lang="zh"><head><title>$title - 山行</title><link rel="canonical" href="/post"></head>
        <body><nav>首页 归档</nav><article class="post-content"><h1>$title</h1><p>$text</p><img src="img/peak.png"></article></body></html>
    """.trimIndent()

    /**
     * A long body that later grows by one sentence, which is the small change in the reclip test.
     */
    private val text = "山路盘旋而上，云雾在松林之间慢慢散开，我们在半山腰的小亭里歇脚，看见远处的村庄升起炊烟。".repeat(5)

    private fun share(url: String) = whileMainLooperRuns { repo.clipUrl(url) }

    @Test
    fun sharedUrlBecomesASavedClipWithTitleTextAndImageAsset() {
        server.page("/post", article("山中记", text))
        // The shared text wraps the link in other words and adds utm_source, and clipUrl still
        // finds and loads the page.
        val saved = share("看看这篇 ${server.url("/post")}?utm_source=share 。")
        assertFalse(saved.alreadyExists)
        val clip = repo.database.getClip(saved.clip.id)!!
        assertEquals("山中记", clip.title)
        // Comes from the page's relative canonical link /post, resolved against the server origin.
        assertEquals(server.url("/post"), clip.canonicalUrl)
        assertTrue(clip.content.contains("云雾在松林之间慢慢散开"))
        assertFalse(clip.content.contains("归档"))
        val image = Regex("moji-asset://[^\"]+").find(clip.content)!!.value
        assertArrayEquals(CLIP_PNG_BYTES, repo.assetStore.read(image)!!.second)
        assertEquals(1, clip.captureReport!!.savedImages)
    }

    @Test
    fun sameUrlAgainIsFoundAsAlreadyExisting() {
        server.page("/post", article("山中记", text))
        val first = share(server.url("/post"))
        // This URL differs only by utm_source, yet it matches the first clip, so only one row with
        // this URL exists.
        val again = share("${server.url("/post")}?utm_source=wechat")
        assertTrue(again.alreadyExists)
        assertEquals(first.clip.id, again.clip.id)
        assertEquals(1, repo.database.listClips().count { it.url == server.url("/post") })
    }

    @Test
    fun pageWithoutArticleFailsWithTheEngineErrorAndSavesNothing() {
        // Forty short link items and no article element: the engine finds no body, and clipUrl
        // throws the engine's message.
        val links = (1..40).joinToString("") { "<li><a href=\"/t/$it\">第 $it 个话题的讨论串标题</a></li>" }
        server.page("/list", "<html><head><title>话题</title></head><body><ul>$links</ul></body></html>")
        val before = repo.database.listClips().size
        val error = assertThrows(IllegalStateException::class.java) { share(server.url("/list")) }
        assertEquals("未识别到文章正文", error.message)
        // The failed clip leaves the row count unchanged.
        assertEquals(before, repo.database.listClips().size)
    }

    @Test
    fun reclipAppliesASmallChangeAndAsksBeforeALargeOne() {
        server.page("/post", article("山中记", text))
        val id = share(server.url("/post")).clip.id

        // The same text with one sentence added is assessed as not significant, and applyReclip
        // then writes it.
        server.page("/post", article("山中记", text + "下山时已是黄昏。"))
        val small = whileMainLooperRuns { repo.prepareReclip(id) }
        assertFalse(small.assessment.significant)
        whileMainLooperRuns { repo.applyReclip(small) }
        assertTrue(repo.database.getClip(id)!!.content.contains("下山时已是黄昏。"))

        // A new title and wholly different text make the change significant, with reason
        // LARGE_CHANGE.
        server.page("/post", article("海边记", "潮水退去以后，沙滩上留下许多贝壳和海草，孩子们提着小桶在礁石之间寻找螃蟹。".repeat(2)))
        val large = whileMainLooperRuns { repo.prepareReclip(id) }
        assertTrue(large.assessment.significant)
        assertEquals(ClipChangeReason.LARGE_CHANGE, large.assessment.reason)
        // Until the user confirms, the stored clip keeps its text.
        assertTrue(repo.database.getClip(id)!!.content.contains("下山时已是黄昏。"))
    }
}
