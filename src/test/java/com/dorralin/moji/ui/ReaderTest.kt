/*
 * Drives the clip reader over a real view model: setUp inserts one clip through the repository's
 * database, loads it back as a content item, selects it, and composes ContentDetail with a
 * substitute activity result registry. Most tests act on the page by finding the ReaderWebView in
 * the view tree and calling the JavaScript bridges registered on its Robolectric shadow, as the
 * page's script would. They then wait on view-model state with idleUntil. searchQuery is Compose
 * state read inside the content, so setting it re-composes the reader with a new list search.
 */
package com.dorralin.moji.ui

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.Clip
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.newTestViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.webview.HtmlUnitWebView

/** The clip reader (ContentDetail) as the app opens a saved clip, with a real view model. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    /**
     * The activity hosts the composed reader; readerWebView searches its window for the WebView.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: MojiViewModel
    private lateinit var clip: ContentItem
    /**
     * Held as Compose state so a test can change it after setContent; it starts empty, so no terms
     * are marked at first.
     */
    private val searchQuery = mutableStateOf("")

    /** Answers every "create document" with a file in the test's temp dir, as the picker would. */
    private val exportTarget by lazy { File(app.cacheDir, "export-${System.nanoTime()}.md") }
    /**
     * onLaunch answers any contract and input at once with exportTarget's file Uri, so an export
     * finishes without a picker. The contract turns that Uri into its output.
     */
    private val registryOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, Uri.fromFile(exportTarget))
            }
        }
    }

    /**
     * The clip is selected before setContent, so the first composition already shows it.
     */
    @Before
    fun setUp() {
        vm = newTestViewModel(app)
        clip = runBlocking {
            // The clip is written straight to the database; the reload gives the ContentItem the
            // UI uses, and !! fails setup if it is not found.
            vm.repository.database.insertClip(
                Clip(
                    id = "reader-clip",
                    url = "https://example.com/spring",
                    title = "山中读书记",
                    source = "example.com",
                    content = "<p>春日山中，读书一卷，清风自来。</p><p><img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==\" alt=\"图\"></p>",
                    savedAt = System.currentTimeMillis(),
                )
            )
            vm.repository.loadContentItem(ContentKind.CLIP, "reader-clip")!!
        }
        vm.selectContent(clip)
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) {
                MojiTheme {
                    val state by vm.state.collectAsState()
                    // selectedContent wins over the loaded clip, so saved titles, tags and
                    // annotations show on screen.
                    ContentDetail(state.selectedContent ?: clip, vm, editable = true, searchQuery = searchQuery.value)
                }
            }
        }
        compose.waitForIdle()
    }

    /**
     * Each round advances the main looper by 20 ms, lets Compose settle and sleeps 5 ms. If the
     * condition already holds, it returns at once. After 15 s of wall time it fails with the view
     * model's message and selected item.
     */
    private fun idleUntil(what: String, predicate: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!predicate()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.waitForIdle()
            if (System.currentTimeMillis() > deadline) fail("$what never happened: ${vm.state.value.message} ${vm.state.value.selectedContent}")
            Thread.sleep(5)
        }
    }

    /**
     * A depth-first walk from the decor view that collects every ReaderWebView in child order.
     */
    private fun readerWebView(): ReaderWebView {
        fun find(view: View): List<ReaderWebView> = when (view) {
            is ReaderWebView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        // The view attached last is the one on screen.
        return find(compose.activity.window.decorView).lastOrNull() ?: error("no reader WebView")
    }

    /**
     * The HTML of the latest loadDataWithBaseURL, which is what the reader last rendered.
     */
    private fun loadedHtml(): String = shadowOf(readerWebView()).lastLoadDataWithBaseURL.data

    /**
     * Empty when nothing is selected or the item has no annotations.
     */
    private fun annotations() = vm.state.value.selectedContent?.annotations.orEmpty()

    /**
     * With no id, a text selection of quote is reported; with an id, a click on that annotation.
     * Both use the same fixed box, then idle the looper so posted callbacks reach Compose.
     */
    private fun select(quote: String, annotationId: String? = null) {
        val bridge = shadowOf(readerWebView()).getJavascriptInterface("MojiAnnotation") as ClipSelectionBridge
        if (annotationId == null) {
            bridge.onSelection(quote, 0, 40.0, 300.0, 120.0, 20.0)
        } else {
            bridge.onAnnotationClick(annotationId, """[{"left":40,"top":300,"width":120,"height":20}]""")
        }
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    @Test
    fun opensASavedClipInThePageArticleHtmlBuilt() {
        compose.onNodeWithText("山中读书记").assertExists()
        val load = shadowOf(readerWebView()).lastLoadDataWithBaseURL
        // The clip's URL is the base, so relative references in its content resolve against the
        // original page.
        assertEquals("https://example.com/spring", load.baseUrl)
        assertTrue(load.data.contains("春日山中，读书一卷，清风自来。"))
    }

    @Test
    fun addsEditsAndDeletesAnAnnotation() {
        // A note on a fresh selection makes a note-only annotation (colour "none").
        select("读书一卷")
        compose.onNodeWithContentDescription("批注").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("好句")
        compose.onNodeWithContentDescription("保存批注").performClick()
        idleUntil("annotation saved") { annotations().singleOrNull()?.note == "好句" }
        val record = annotations().single()
        assertEquals("none", record.color)

        // Tapping the highlight opens the toolbar on the record: edit its note there.
        select("", record.id)
        compose.onNodeWithContentDescription("编辑批注").assertExists()
        // Replacement clears the old note 好句 first, so the record then holds 清风 alone.
        compose.onNode(hasSetTextAction()).performTextReplacement("清风")
        compose.onNodeWithContentDescription("保存批注").performClick()
        idleUntil("note updated") { annotations().singleOrNull()?.note == "清风" }

        // The toolbar stays on the record with the note folded; saving the note empty leaves
        // neither note nor colour, which deletes the record.
        compose.onNodeWithContentDescription("编辑批注").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        compose.onNodeWithContentDescription("保存批注").performClick()
        idleUntil("annotation deleted") { annotations().isEmpty() }
    }

    /**
     * Only this test swaps in the HtmlUnitWebView shadow, since the match counts come from the
     * page itself.
     */
    @Test
    @Config(shadows = [HtmlUnitWebView::class])
    fun searchesWithinTheClip() {
        // The top bar's search swaps the title for the find field.
        compose.onNodeWithContentDescription("搜索全文").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("读书")
        compose.onNodeWithText("读书").assertExists()
        // The page finds its matches (one 读书, two full-width commas), and 下一个 moves to the next.
        fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        idleUntil("matches counted") { shows("1/1") }
        compose.onNode(hasSetTextAction()).performTextReplacement("，")
        // The text has two full-width commas, in 春日山中，读书一卷，清风自来, so the count becomes 1/2.
        idleUntil("matches counted again") { shows("1/2") }
        compose.onNodeWithContentDescription("下一个").performClick()
        idleUntil("next match") { shows("2/2") }
        // A search opened from the list marks its terms in the page.
        searchQuery.value = "清风"
        // The mark may carry attributes; the check reads the reloaded HTML, so the list query
        // reaches the page through a new load.
        idleUntil("search term marked") { Regex("<mark[^>]*>清风</mark>").containsMatchIn(loadedHtml()) }
    }

    @Test
    fun editsItsMetadata() {
        // The swipe callback is invoked directly, as a swipe on the body would, opening the sheet
        // with the metadata and export controls.
        readerWebView().onBodySwipeLeft?.invoke()
        compose.waitForIdle()
        compose.onNodeWithTag("metadata-title").performTextReplacement("山中读书")
        // The trailing space completes the tag; the check below expects the tags to be exactly 散文.
        compose.onNodeWithTag("metadata-tag-input").performTextInput("散文 ")
        // The save button may sit below the sheet's visible part, so it is scrolled to first.
        compose.onNodeWithText("保存").performScrollTo().performClick()
        idleUntil("metadata saved") {
            vm.state.value.selectedContent?.let { it.title == "山中读书" && it.tags == listOf("散文") } == true
        }
    }

    @Test
    fun exportsItFromTheSheet() {
        readerWebView().onBodySwipeLeft?.invoke()
        compose.waitForIdle()
        compose.onNodeWithText("Markdown 单文件").performScrollTo().performClick()
        // The Markdown is written through the Uri from the fake registry, so the test waits for
        // that file to hold the clip's text.
        idleUntil("markdown written") { exportTarget.isFile && exportTarget.readText().contains("春日山中") }
    }

    @Test
    fun theShareCardAndImagePreviewOpen() {
        // Selecting text opens the toolbar that carries the share button.
        select("清风自来")
        compose.onNodeWithContentDescription("分享").performClick()
        compose.onNodeWithTag("share-card").assertExists()
        val images = shadowOf(readerWebView()).getJavascriptInterface("MojiImage") as ImageOpenBridge
        // The image bridge is called with the clip's own embedded image; the preview opens only
        // once the main looper runs the posted call.
        images.onImageOpen("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", "图", "", 1.0, 1.0)
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithTag("image-preview").assertExists()
        compose.onNodeWithText("双指缩放 · 双击还原 · 长按保存到相册").assertExists()
    }
}
