/*
 * Drives MainActivity end to end through a scripted host session. Each test accepts or declines
 * consent, then issues named steps (tap, swipe, scroll, back, section switches) and checks either
 * the visible texts or the view model's state. The config swaps in shadows for WebView and the
 * print panel; the print shadow keeps a static list of requests that the PDF test reads. Clipping,
 * printing and restoring finish asynchronously, so these results are polled: host.settle advances
 * time in fixed slices, up to a counted limit, until the expected change shows.
 */
package com.dorralin.moji

import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import com.dorralin.moji.data.ClipPageServer
import com.dorralin.moji.data.ContentKind
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.host.MojiHostSession
import stubs.print.PrintPanelStandIn
import stubs.webview.HtmlUnitWebView

/** MainActivity as the start (stubs/host) runs it: consent first, then the app and its sections. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HtmlUnitWebView::class, PrintPanelStandIn::class], qualifiers = "w411dp-h891dp-xhdpi")
@OptIn(ExperimentalTestApi::class)
class MainActivityTest {
    /** The app's coroutines resume on the main thread, as on a device and in the start. */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun afterConsentTheFiveSectionsOpenFromTheBottomBar() {
        MojiHostSession(compose).use { host ->
            assertTrue(host.texts().contains("隐私保护说明"))
            host.step("accept")
            val viewModel = ViewModelProvider(host.activity)[MojiViewModel::class.java]
            // Each bottom-bar section is chosen by its enum name. The state is read right after
            // the step with no polling, so a section switch must be applied by the time the step
            // returns.
            for (section in listOf(MainSection.NOTES, MainSection.COLLECTIONS, MainSection.QUICK_NOTES, MainSection.PROFILE, MainSection.CLIPS)) {
                host.step("section:${section.name}")
                assertEquals(section, viewModel.state.value.section)
            }
        }
    }

    @Test
    fun aTappedItemOpensOverTheListAndBackReturnsToIt() {
        MojiHostSession(compose).use { host ->
            host.step("accept")
            // Opens a starter item by its title. It then checks for a text from the item screen
            // and, after back, for a text from the list screen.
            host.step("tap:安卓端功能地图：底部导航与常用操作")
            assertTrue(host.texts().contains("(搜索全文)"))
            host.step("back")
            assertTrue(host.texts().contains("搜索全部内容"))
        }
    }

    @Test
    fun aShareBeforeConsentIsClippedAfterIt() {
        // Serves a local HTML page with a nav block and an article whose paragraph is one sentence
        // repeated five times; the clip is later counted by the h1 title.
        ClipPageServer().use { pages ->
            val text = "山路盘旋而上，云雾在松林之间慢慢散开，我们在半山腰的小亭里歇脚，看见远处的村庄升起炊烟。".repeat(5)
            pages.page(
                "/post",
                """<html lang="zh"><head><title>山中记 - 山行</title></head>
                <body><nav>首页 归档</nav><article class="post-content"><h1>山中记</h1><p>$text</p></article></body></html>""",
            )
            // The activity starts from a share intent carrying the page URL, so the share arrives
            // while consent is still pending.
            MojiHostSession(compose, MojiHostSession.shareIntent(pages.url("/post"))).use { host ->
                val viewModel = ViewModelProvider(host.activity)[MojiViewModel::class.java]
                // Counts existing clips with this title first, so the later checks are relative to
                // this count and do not assume there were none.
                val before = clips(viewModel, "山中记")
                host.settle(1000)
                // Nothing is clipped while consent is pending.
                assertEquals(before, clips(viewModel, "山中记"))
                host.step("accept")
                var waited = 0
                // Polls up to 30 slices of 500 ms and stops as soon as the count moves. The assert
                // then requires exactly one more, so a duplicated clip fails as well.
                while (clips(viewModel, "山中记") == before && waited++ < 30) host.settle(500)
                assertEquals(before + 1, clips(viewModel, "山中记"))
            }
        }
    }

    @Test
    fun pdfFromTheClipsInfoPanelReachesThePrintPanelWithItsTitleOnA4() {
        // The request list is static and shared by every test, so it is emptied before this
        // session starts.
        PrintPanelStandIn.requests.clear()
        MojiHostSession(compose).use { host ->
            host.step("accept")
            host.step("tap:安卓端功能地图：底部导航与常用操作")
            // Swiping left from the opened item reaches its info panel. The PDF action is scrolled
            // into view before it is tapped.
            host.step("swipe-left")
            host.step("scroll:PDF")
            host.step("tap:PDF")
            var waited = 0
            while (PrintPanelStandIn.requests.isEmpty() && waited++ < 20) host.settle(500)
            // Requires exactly one print request carrying the job name, the document's title and
            // A4 media; an extra or missing request fails the list equality.
            assertEquals(listOf(PrintPanelStandIn.Request("墨集导出", "安卓端功能地图：底部导航与常用操作", "ISO_A4")), PrintPanelStandIn.requests)
        }
    }

    /**
     * Counts straight from the repository with a blocking call rather than from the UI state. Only
     * the first 200 clips are looked at.
     */
    private fun clips(viewModel: MojiViewModel, title: String) = runBlocking {
        viewModel.repository.loadContent(kind = ContentKind.CLIP, limit = 200).items.count { it.title == title }
    }

    @Test
    fun aJobsMessageShowsOnScreen() {
        MojiHostSession(compose).use { host ->
            host.step("accept")
            // A plain text file in the cache gives restoreBackup a readable file URI that is not a
            // backup. The test only checks that the resulting error message reaches the screen.
            val notABackup = File(host.activity.cacheDir, "notes.txt").apply { writeText("plain text") }
            ViewModelProvider(host.activity)[MojiViewModel::class.java].restoreBackup(Uri.fromFile(notABackup))
            var waited = 0
            // Up to 40 slices of 100 ms.
            while ("不是有效的墨集备份文件" !in host.texts() && waited++ < 40) host.settle(100)
            assertTrue(host.texts().contains("不是有效的墨集备份文件"))
        }
    }

    @Test
    fun decliningConsentEndsTheActivity() {
        MojiHostSession(compose).use { host ->
            host.step("decline")
            // Declining must finish the activity instead of showing the app.
            assertTrue(host.activity.isFinishing)
        }
    }
}
