/*
 * Tests EditableNoteDetail on a real view model from newTestViewModel, with the editor page
 * running in a WebView under the HtmlUnitWebView shadow. Work passes between the main looper,
 * which runs WebView callbacks, the Compose rule's test dispatcher, which runs the editor's
 * coroutines, and background threads. idleUntil pumps all of these until a condition holds.
 * openSelected needs an item already selected in the view model. It composes the editor and waits
 * for window.MojiNoteEditor, which page and type depend on. Outcomes are checked in the
 * repository's database through stored, usually after leave() presses back.
 */
package com.dorralin.moji.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.AnnotationRecord
import com.dorralin.moji.data.Clip
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.newTestViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.webview.HtmlUnitWebView

/**
 * The note editor (EditableNoteDetail with its page in the renderer stand-in) on a real view model.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HtmlUnitWebView::class])
@OptIn(ExperimentalTestApi::class)
class NoteEditorTest {
    /**
     * The editor's coroutines resume through a dispatcher on the main thread, as on a device (the
     * rule's default resumes them on whatever thread finished their work).
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Built new for every test, so each test starts with its own view model and repository.
     */
    private lateinit var vm: MojiViewModel

    @Before
    fun setUp() {
        vm = newTestViewModel(app)
    }

    /**
     * Each round moves the looper and the Compose clock 20 ms each, waits for Compose to go idle,
     * then sleeps 5 ms of real time so background work can finish. The test fails once 15 s of
     * wall time have passed with the predicate still false.
     */
    private fun idleUntil(what: String, predicate: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!predicate()) {
            // Advancing the looper's clock makes main-thread posts delayed by up to 20 ms come
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Moving the Compose clock is what lets coroutines queued on the rule's
            // StandardTestDispatcher run.
            compose.mainClock.advanceTimeBy(20)
            compose.waitForIdle()
            if (System.currentTimeMillis() > deadline) fail("$what never happened")
            Thread.sleep(5)
        }
        compose.waitForIdle()
    }

    /** Creates a note as the app's "new note" does and opens it in the editor. */
    private fun openNewNote(): ContentItem {
        // The note is created in the background; selectedContent is set once it exists, which
        // openSelected waits for.
        vm.createNote()
        return openSelected()
    }

    private fun openSelected(): ContentItem {
        idleUntil("the note is loaded") { vm.state.value.selectedContent != null }
        val item = vm.state.value.selectedContent!!
        compose.setContent { MojiTheme { EditableNoteDetail(item, vm, isFocused = true, fullDocMode = false) } }
        // typeof only yields "object" once the page script has defined the editor, so this marks
        // the page as ready.
        idleUntil("the editor page loads") { page("typeof window.MojiNoteEditor") == "object" }
        return item
    }

    private fun editorWebView(): WebView {
        // Depth-first through the window's views; returns the first WebView found.
        fun find(view: View): WebView? = when (view) {
            is WebView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return find(compose.activity.window.decorView) ?: error("no editor WebView")
    }

    /** Runs a script in the editor page and returns its value. */
    private fun page(script: String): Any? {
        var result: String? = null
        // The callback runs only when the main looper is idled, so result stays null until the
        // next line.
        editorWebView().evaluateJavascript(script) { result = it }
        shadowOf(Looper.getMainLooper()).idle()
        // evaluateJavascript returns JSON text, so decoding gives a String, number, Boolean or
        // JSONObject. result is null if the callback never ran.
        return result?.let { JSONTokener(it).nextValue() }
    }

    /** Typing: the page's document changes and it hears the input event, as a keystroke gives it. */
    private fun type(html: String) {
        // quote makes the HTML a JavaScript string literal, so quotes inside it cannot end the
        // script.
        page("MojiNoteEditor.setContent(${org.json.JSONObject.quote(html)}); document.body.dispatchEvent(new Event('input'))")
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /**
     * Robolectric's window reports the keyboard as shown, and the editor opens its insert sheets
     * only once the keyboard is closed: the window reports it closed, as a device does.
     */
    private fun keyboardClosed() {
        val insets = WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), false).build()
        val content = compose.activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Sends the closed-keyboard insets to the second level of views under the content view;
        // dispatch carries them on to that view's children.
        compose.runOnUiThread { ViewCompat.dispatchApplyWindowInsets((content.getChildAt(0) as ViewGroup).getChildAt(0), insets) }
        compose.waitForIdle()
    }

    private fun leave() {
        // Back both ends editing and triggers the save or discard that the tests then wait for in
        // the database.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    /**
     * Reads the database directly instead of view model state. Returns null once the note has been
     * removed.
     */
    private fun stored(id: String): ContentItem? = vm.repository.database.contentItems().firstOrNull { it.id == id }

    @Test
    fun typesATitleAndBodyAndFindsTheNoteSavedOnLeaving() {
        val item = openNewNote()
        compose.onNodeWithText("新建笔记").performClick()
        // The title dialog's field is the only text-setting node in the Compose tree, because the
        // body lives in the WebView.
        compose.onNode(hasSetTextAction()).performTextReplacement("周末计划")
        compose.onNodeWithText("保存").performClick()
        type("<p>周六去爬山</p>")
        leave()
        idleUntil("the note is saved") { stored(item.id)?.title == "周末计划" }
        // The message is the stored body, so a failure prints what was actually saved.
        assertTrue(stored(item.id)!!.contentHtml, stored(item.id)!!.contentHtml.contains("周六去爬山"))
    }

    @Test
    fun anOpenedNoteShowsItsBodyAndLeavingKeepsIt() {
        vm.selectContent(runBlocking { vm.repository.createNote("旧笔记", "<p>原有正文</p>", null, emptyList()) })
        val item = openSelected()
        // Waits until setContent has reached the page before leaving.
        idleUntil("the page shows the body") { page("document.body.innerHTML").toString().contains("原有正文") }
        leave()
        idleUntil("the editor is left") { vm.state.value.selectedContent == null }
        assertTrue(stored(item.id)!!.contentHtml.contains("原有正文"))
    }

    @Test
    fun leavingANoteInTheRecycleBinSavesNothing() {
        // A body as another device may sync it: the page serialises <br/> as <br>, so its HTML
        // differs from the stored body without any edit.
        val note = runBlocking { vm.repository.createNote("旧笔记", "<p>原有正文</p>", null, emptyList()) }
        // Rewrites the stored body after creation, so it no longer matches what the page will give
        // back.
        vm.repository.database.insertNote(vm.repository.database.getNote(note.id)!!.copy(body = "<p>原有正文<br/></p>"))
        // deleteContent returns the item as it sits in the recycle bin, and selecting that item
        // opens it in the editor.
        vm.selectContent(runBlocking { vm.repository.deleteContent(note.kind, note.id) })
        openSelected()
        leave()
        idleUntil("the editor is left") { vm.state.value.selectedContent == null }
        // The body is still exactly the rewritten one, so leaving wrote nothing.
        assertEquals("<p>原有正文<br/></p>", vm.repository.database.contentItem(note.kind, note.id)!!.contentHtml)
    }

    @Test
    fun findInTheNoteMovesForwardWithNextAndBackWithPrevious() {
        // The body holds three matches of the search word, so the counter reads n/3.
        vm.selectContent(runBlocking { vm.repository.createNote("查找", "<p>墨集一，墨集二，墨集三</p>", null, emptyList()) })
        openSelected()
        idleUntil("the page shows the body") { page("document.body.innerHTML").toString().contains("墨集三") }
        compose.onNodeWithContentDescription("搜索笔记").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("墨集")
        fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        // The counter shows current/total, and the first match is current once the count is ready.
        idleUntil("matches counted") { shows("1/3") }
        compose.onNodeWithContentDescription("下一个").performClick()
        idleUntil("next match") { shows("2/3") }
        compose.onNodeWithContentDescription("上一个").performClick()
        idleUntil("previous match") { shows("1/3") }
    }

    @Test
    fun aBlankNewNoteIsDiscardedOnLeaving() {
        val item = openNewNote()
        leave()
        // A note left with no title or body is deleted rather than kept.
        idleUntil("the blank note is discarded") { stored(item.id) == null }
    }

    @Test
    fun insertsAClipReferenceAndAQuickNote() {
        val now = System.currentTimeMillis()
        // Clip and highlight go straight into the database, so the picker finds them without any
        // network or clipping step.
        vm.repository.database.insertClip(Clip(id = "clip-1", url = "https://example.org/a", title = "山间小记", content = "<p>正文</p>", savedAt = now))
        vm.repository.database.insertAnnotation(AnnotationRecord("ann-1", "clip-1", "山不在高", "有仙则名", "yellow", 0, now))
        runBlocking { vm.repository.saveQuickNote(null, "记得带水壶", false) }
        val item = openNewNote()
        type("<p>出发前</p>")

        compose.onNodeWithText("插入").performClick()
        compose.onNodeWithText("剪藏素材").performClick()
        // The sheet opens only after the keyboard is reported closed.
        keyboardClosed()
        compose.mainClock.advanceTimeBy(200)
        idleUntil("the clip picker lists the highlight") { compose.onAllNodesWithText("山不在高").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("山不在高").performClick()
        // A reference carries the clip's id as a data-clip-id attribute in the page HTML.
        idleUntil("the reference is in the page") { (page("MojiNoteEditor.getHTML()") as String).contains("data-clip-id=\"clip-1\"") }

        compose.onNodeWithText("插入").performClick()
        compose.onNodeWithText("小记").performClick()
        keyboardClosed()
        compose.mainClock.advanceTimeBy(200)
        idleUntil("the quick note picker lists the note") { compose.onAllNodesWithText("记得带水壶").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("记得带水壶").performClick()
        idleUntil("the quick note is in the page") { (page("MojiNoteEditor.getHTML()") as String).contains("记得带水壶") }

        leave()
        // Waits for the last inserted piece, then checks that the highlight's two texts and the
        // typed text were all saved too.
        idleUntil("the note is saved with both") { stored(item.id)?.contentHtml?.contains("记得带水壶") == true }
        val body = stored(item.id)!!.contentHtml
        assertTrue(body, body.contains("山不在高") && body.contains("有仙则名") && body.contains("出发前"))
    }

    @Test
    fun insertsAPickedImageAndStoresItsAsset() {
        val item = openNewNote()
        val picked = File(app.cacheDir, "photo.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3, 4)) }
        pickImage(picked)
        idleUntil("the note is saved with the image") { stored(item.id)?.contentHtml?.contains("moji-asset://") == true }
        // The asset address has a lowercase hex name with the .png suffix taken from the picked
        // file.
        val src = Regex("moji-asset://asset/[0-9a-f]+\\.png").find(stored(item.id)!!.contentHtml)!!.value
        val asset = vm.repository.readAsset(src)
        assertNotNull(asset)
        // readAsset's second value holds the stored bytes, which must match the picked file byte
        // for byte.
        assertEquals(picked.readBytes().toList(), asset!!.second.toList())
    }

    @Test
    fun anUnreadablePickedImageIsReportedAndNothingIsInserted() {
        openNewNote()
        // A zero-byte file cannot be read as an image.
        pickImage(File(app.cacheDir, "empty.png").apply { writeBytes(ByteArray(0)) })
        idleUntil("the failure is reported") { ShadowToast.getTextOfLatestToast() == "无法读取图片" }
        // A failed read inserts no image into the page.
        assertFalse(page("document.body.innerHTML").toString().contains("<img"))
    }

    /** Chooses [file] in the system picker that the editor's insert sheet opens. */
    private fun pickImage(file: File) {
        compose.onNodeWithText("插入").performClick()
        compose.onNodeWithText("图片").performClick()
        val activity = shadowOf(compose.activity)
        // The picker intent the editor started. receiveResult hands RESULT_OK and the file's Uri
        // back to it, as a device's picker would.
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}
