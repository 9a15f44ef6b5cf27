/*
 * Robolectric Compose tests cover the quick notes list and its editor dialog, composed the way the
 * app composes them around a fresh test view model. show clears any stored quick notes, saves the
 * test's own notes through the repository, composes the section together with the dialog, and
 * waits until the list matches. Editor text is entered through the editor page's JavaScript
 * bridge. The bridge is found by walking the window's root views with reflection, not by driving
 * the WebView. Tests then poll the view model state and the database with idleUntil to check
 * saving, pinning, tag filtering, the recycle bin and conversion into a note.
 */
package com.dorralin.moji.ui

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ApplicationProvider
import com.dorralin.moji.MainSection
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.QuickNote
import com.dorralin.moji.data.parseInlineQuickNoteTags
import com.dorralin.moji.newTestViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The quick notes section and its editor dialog, wired to a real view model as MojiApp wires them. */
@RunWith(RobolectricTestRunner::class)
class QuickNotesTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: MojiViewModel

    @Before
    fun setUp() {
        // Each test gets a new view model, so the state from one test does not carry into the
        // next.
        vm = newTestViewModel(app)
    }

    /**
     * Returns the saved notes in seed order, so tests can destructure them into named notes.
     */
    private fun show(vararg seed: Pair<String, Boolean>): List<QuickNote> {
        // The first start seeds starter quick notes; the tests start from their own.
        vm.repository.database.listQuickNotes(includeDeleted = true).forEach { vm.repository.database.deleteQuickNote(it.id) }
        // A null id creates a note, and tags are parsed from the inline hash tags, so "整理书架 #家务"
        // is saved with the tag 家务.
        val notes = runBlocking { seed.map { (text, pinned) -> vm.repository.saveQuickNote(null, text, pinned, null, parseInlineQuickNoteTags(text)) } }
        vm.setSection(MainSection.QUICK_NOTES)
        compose.setContent {
            MojiTheme {
                val state by vm.state.collectAsState()
                Box {
                    QuickNotesSection(state, rememberLazyListState(), vm, false) {}
                    if (state.creatingQuickNote || state.editingQuickNote != null) {
                        QuickNoteDialog(state = state, viewModel = vm)
                    }
                }
            }
        }
        // Waits until the list holds exactly the seeded notes. With no seeds this passes once the
        // list is empty.
        idleUntil("the list loads") { vm.state.value.quickNotes.size == seed.size }
        return notes
    }

    /**
     * The predicate is checked before any idling, and a final waitForIdle runs after success so
     * the UI catches up with the state it just saw.
     */
    private fun idleUntil(what: String, predicate: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!predicate()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.waitForIdle()
            if (System.currentTimeMillis() > deadline) fail("$what never happened: ${vm.state.value}")
            Thread.sleep(5)
        }
        compose.waitForIdle()
    }

    /** The editor page's side of the bridge, as the page calls it when the user types. */
    private fun editorBridge(): NoteEditorController.NoteEditorBridge {
        // Searches depth-first through child views and returns the first WebView it finds.
        fun find(view: View): WebView? = when (view) {
            is WebView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // WindowManagerGlobal's private mViews list holds every attached root view, including the
        // dialog's window, which the compose rule does not expose.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        val webView = roots.firstNotNullOfOrNull { find(it) } ?: error("no editor WebView")
        // Robolectric's WebView shadow returns the object the editor registered under the bridge
        // name.
        return shadowOf(webView).getJavascriptInterface(QuickNoteEditorBridgeName) as NoteEditorController.NoteEditorBridge
    }

    private fun type(html: String) {
        // Calls the bridge's change callback with the given HTML, as the page would when the user
        // types.
        editorBridge().onChange(html, "", 0)
        // The main looper is idled so that work the bridge posts reaches the view model before the
        // UI is checked.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /**
     * Reads the note straight from the database, so soft-deleted notes still come back with
     * deletedAt set, and a null means the note is gone for good.
     */
    private fun stored(id: String) = vm.repository.database.getQuickNote(id)

    @Test
    fun writesANoteWithATagAndFindsItInTheListAndTheTagFilter() {
        show()
        vm.openQuickNote()
        compose.waitForIdle()
        type("<p>买牛奶和面包 #生活</p>")
        // The counter shows one tag out of a limit of 8 as soon as the inline tag is typed.
        compose.onNodeWithText("· 标签 1/8").assertExists()
        compose.onNodeWithText("保存").performClick()
        idleUntil("the note is saved") { vm.state.value.quickNotes.size == 1 && !vm.state.value.creatingQuickNote }
        val saved = vm.state.value.quickNotes.single()
        assertEquals(listOf("生活"), saved.tags)
        // The card shows the text without the inline tag, and the tag as a chip.
        compose.onNodeWithText("买牛奶和面包", substring = true).assertExists()
        compose.onNodeWithText("生活").assertExists()
        // The tag page of the filter popup lists it with its count.
        compose.onNodeWithContentDescription("筛选").performClick()
        compose.onNodeWithText("标签").performClick()
        idleUntil("the tag page shows") { compose.onAllNodesWithText("#生活").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun pinsANoteFromItsEditor() {
        val (note) = show("周五交周报" to false)
        compose.onNodeWithText("周五交周报").performClick()
        idleUntil("the editor opens") { vm.state.value.editingQuickNote?.id == note.id }
        compose.onNodeWithContentDescription("置顶").performClick()
        // Both the stored row and the listed note must show the pin, so the editor's toggle both
        // saves the change and refreshes the list.
        idleUntil("the note is pinned") { stored(note.id)?.pinned == true && vm.state.value.quickNotes.single().pinned }
        compose.onNodeWithContentDescription("取消置顶").assertExists()
    }

    @Test
    fun filtersByTagAndClearsTheFilter() {
        show("整理书架 #家务" to false, "读完第三章 #阅读" to false)
        compose.onNodeWithContentDescription("筛选").performClick()
        compose.onNodeWithText("标签").performClick()
        idleUntil("the tag page shows") { compose.onAllNodesWithText("#阅读").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("#阅读").performClick()
        compose.onNodeWithText("应用").performClick()
        idleUntil("the list is filtered") {
            // The filter holds only 阅读, and the list shrinks to the one note carrying that tag.
            vm.state.value.quickNoteTagFilter == listOf("阅读") && vm.state.value.quickNotes.map { it.content } == listOf("读完第三章 #阅读")
        }
        compose.onNodeWithText("整理书架").assertDoesNotExist()
        // The filter bar under the header drops the tag again.
        compose.onNodeWithText("清除").performClick()
        idleUntil("the filter is cleared") { vm.state.value.quickNoteTagFilter.isEmpty() && vm.state.value.quickNotes.size == 2 }
    }

    @Test
    fun deletesTwoRestoresOneAndDeletesTheOtherForGood() {
        val (keep, first, second) = show("留着的" to false, "第一条" to false, "第二条" to false)
        // A long press enters selection mode, and a plain click then adds the second note to the
        // selection.
        compose.onNodeWithText("第一条").performTouchInput { longClick() }
        compose.onNodeWithText("第二条").performClick()
        compose.onNodeWithText("删除").performClick()
        idleUntil("both are in the bin") { vm.state.value.quickNotes.map { it.id } == listOf(keep.id) }
        // Deleting only sets deletedAt, which is why the note can still be restored from the bin.
        assertNotNull(stored(first.id)?.deletedAt)
        // The title menu switches to the deleted filter, which lists both.
        compose.onNodeWithContentDescription("选择当前视图").performClick()
        compose.onNodeWithText("已删除").performClick()
        idleUntil("the bin shows both") {
            compose.onAllNodesWithText("第一条").fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithText("第二条").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("第一条").performTouchInput { longClick() }
        compose.onNodeWithText("恢复").performClick()
        idleUntil("the first is restored") { stored(first.id)?.deletedAt == null && vm.state.value.quickNotes.size == 2 }
        compose.onNodeWithText("第二条").performTouchInput { longClick() }
        compose.onNodeWithText("永久删除").performClick()
        // The second match is the confirm button in the dialog, and the first is the menu entry
        // that opened it.
        compose.onAllNodesWithText("永久删除")[1].performClick()
        idleUntil("the second is gone for good") { stored(second.id) == null }
        compose.onNodeWithText("回收站为空").assertExists()
    }

    @Test
    fun convertsANoteToANote() {
        val (quick) = show("把这段想法写成文章 #写作" to false)
        compose.onNodeWithText("把这段想法写成文章").performClick()
        idleUntil("the editor opens") { vm.state.value.editingQuickNote?.id == quick.id }
        compose.onNodeWithContentDescription("转为笔记").performClick()
        // The first match is the toolbar action and the second is the confirming button.
        compose.onAllNodesWithText("转为笔记")[1].performClick()
        idleUntil("the note opens") { vm.state.value.selectedContent?.kind == ContentKind.NOTE }
        assertEquals(MainSection.NOTES, vm.state.value.section)
        val note = vm.state.value.selectedContent!!
        assertTrue(note.toString(), (note.title + note.excerpt).contains("把这段想法写成文章"))
        // After conversion the quick note is moved to the bin rather than removed, and the app
        // shows the new note in the notes section.
        assertNotNull(stored(quick.id)?.deletedAt)
    }

    @Test
    fun anEmptyNoteCannotBeSaved() {
        show()
        vm.openQuickNote()
        compose.waitForIdle()
        // Saving is disabled both for empty text and for whitespace-only HTML.
        compose.onNodeWithText("保存").assertIsNotEnabled()
        type("<p>   </p>")
        compose.onNodeWithText("保存").assertIsNotEnabled()
        // The repository refuses blank text as well, and the view model reports it.
        vm.saveQuickNote(null, "   ", false, null, null)
        idleUntil("the refusal is reported") { vm.state.value.message?.contains("小记内容不能为空") == true }
        assertFalse(vm.state.value.quickNotes.isNotEmpty())
        // After the refusal the dialog stays in create mode, and nothing is stored, not even among
        // deleted rows.
        assertTrue(vm.state.value.creatingQuickNote)
        assertNull(vm.repository.database.listQuickNotes(includeDeleted = true).firstOrNull())
    }
}
