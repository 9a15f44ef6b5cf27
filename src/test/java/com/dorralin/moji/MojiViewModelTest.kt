/*
 * Exercises MojiViewModel on its real repository. Each test builds a new view model, waits for the
 * first load, calls its public actions and then polls the UI state with awaitUi until the expected
 * message, list or flag appears. Repository work runs on IO threads while state is published on
 * the main looper, so most checks after an action must wait. A few reads are taken directly; those
 * rely on the action changing state synchronously. The note helpers read the repository directly
 * to get an item's stored form independent of what the list shows.
 */
package com.dorralin.moji

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.ContentSort
import com.dorralin.moji.data.SecurePreferences
import com.dorralin.moji.ui.MojiPalette
import com.dorralin.moji.ui.MojiThemeMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

/** The view model's browsing, editing and settings jobs, through MojiViewModel(application) as MainActivity gets it. */
@RunWith(RobolectricTestRunner::class)
class MojiViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // WorkManager's own set-up on one background thread (the manifest has no startup provider);
        // the view model's init configures the auto sync through it.
        installTestWorkManager(app)
    }

    /**
     * Searches the first 200 notes; first throws if none has the title, and with duplicate titles
     * it returns whichever comes first.
     */
    private fun MojiViewModel.note(title: String): ContentItem = runBlocking {
        repository.loadContent(kind = ContentKind.NOTE, limit = 200).items.first { it.title == title }
    }

    /**
     * The first load counts as done once the content list is non-empty, which relies on the
     * starter content. An empty store would run into awaitUi's 15 s deadline.
     */
    private fun newViewModel() = MojiViewModel(app).also { it.awaitUi("first load") { s -> s.content.isNotEmpty() } }

    /**
     * Creating a note opens it and posts a message. Waiting for that message and consuming it
     * keeps a later wait on a message from passing on this one; the note is then read back in its
     * stored form.
     */
    private fun MojiViewModel.createNoteAndWait(title: String, body: String): ContentItem {
        createNote(title, body)
        awaitUi("note $title created") { it.message == "笔记已创建" }
        consumeMessage()
        return note(title)
    }

    @Test
    fun browseByKindAndFilter() {
        val vm = newViewModel()
        // Starter content holds clips and notes; the collections list shows both kinds.
        assertTrue(vm.state.value.content.map { it.kind }.toSet().containsAll(ContentKind.entries))
        vm.createNoteAndWait("随手", "<p>未归集</p>")
        val work = vm.createNoteAndWait("工作计划", "<p>本周</p>")
        vm.updateContentMetadata(work, "工作", listOf("计划"), false)
        // The wait reads selectedContent because the note just created is still the open one.
        vm.awaitUi("category saved") { it.selectedContent?.category == "工作" }

        vm.setSection(MainSection.NOTES)
        // A section switch reloads the list asynchronously, so the wait needs a non-empty list
        // made only of notes, not just the new section value.
        val notes = vm.awaitUi("notes listed") { s -> s.content.isNotEmpty() && s.content.all { it.kind == ContentKind.NOTE } }
        assertEquals(ContentKind.NOTE, notes.contentKind)
        assertTrue("工作" in notes.availableCategories)

        vm.applyContentFilterOptions("工作", null, false, ContentSort.UPDATED)
        val filtered = vm.awaitUi("filtered") { s -> s.content.isNotEmpty() && s.content.all { it.category == "工作" } }
        // Only this note was given the folder, so it must be the single result.
        assertEquals(listOf("工作计划"), filtered.content.map { it.title })
        assertTrue(filtered.filterApplied)
        // The unassigned filter lists only notes without a folder.
        vm.setContentAssignmentFilter(ContentKind.NOTE, ContentAssignmentFilter.UNASSIGNED)
        // The unassigned filter shows in state as an empty categoryFilter. Exactly one title is
        // expected, so every starter note must already have a folder.
        val unassigned = vm.awaitUi("unassigned") { s -> s.content.isNotEmpty() && s.categoryFilter == "" }
        assertEquals(listOf("随手"), unassigned.content.map { it.title })
    }

    @Test
    fun theListPagesOnAndASortChangeWhilePagingLeavesPagingFree() {
        val vm = newViewModel()
        // Fifty notes are written through the repository behind the view model's back; the list
        // sees them only when the section loads.
        runBlocking { repeat(50) { vm.repository.createNote("分页 $it", "<p>$it</p>") } }
        vm.setSection(MainSection.NOTES)
        // contentHasMore shows the first page did not hold everything, and the refresh must be
        // over before more is asked for.
        vm.awaitUi("first page") { it.contentHasMore && !it.contentRefreshing }
        // The page asked for under the old sort is dropped; paging goes on under the new one.
        vm.loadMoreContent()
        vm.setContentSort(ContentSort.TITLE)
        vm.awaitUi("paging freed") { !it.loadingMoreContent && !it.contentRefreshing }
        vm.loadMoreContent()
        val paged = vm.awaitUi("second page") { it.content.size > 50 }
        // Every id must be unique. If the page requested under the old sort had been appended as
        // well, rows would repeat and the set would be smaller than the list.
        assertEquals(paged.content.size, paged.content.map { it.id }.toSet().size)
    }

    @Test
    fun searchFindsANoteAndClosingClearsTheQuery() {
        val vm = newViewModel()
        // Waits for the index build that init starts (an invalidation made while it runs is lost:
        // see h8-notes, MojiRepository.refreshSearchIndex).
        runBlocking { vm.repository.refreshSearchIndex() }
        vm.createNoteAndWait("旅行清单", "<p>带上独角兽玩偶</p>")
        vm.openSearch()
        assertTrue(vm.state.value.searchExpanded)
        vm.setQuery("独角兽")
        // The wait asks for exactly this one title, so a starter item that also matched the query
        // would keep it from passing.
        val found = vm.awaitUi("search hit") { s -> s.content.map { it.title } == listOf("旅行清单") }
        assertEquals("独角兽", found.query)
        vm.closeSearch()
        // Closing resets the query and reloads the whole list; more than one row shows the
        // unfiltered list is back.
        val closed = vm.awaitUi("search closed") { s -> s.content.size > 1 }
        assertFalse(closed.searchExpanded)
        assertEquals("", closed.query)
    }

    @Test
    fun openAnItemAndGoBack() {
        val vm = newViewModel()
        val item = vm.state.value.content.first { it.kind == ContentKind.CLIP }
        vm.selectContent(item)
        // Opening loads the item in the background, so the wait also needs selectedContentLoading
        // cleared before the body HTML is checked.
        val opened = vm.awaitUi("item opened") { it.selectedContent != null && !it.selectedContentLoading }
        assertEquals(item.id, opened.selectedContent?.id)
        assertTrue(opened.selectedContent!!.contentHtml.isNotBlank())
        vm.navigateBackFromContent()
        // Going back clears the selection at once, with no wait.
        assertNull(vm.state.value.selectedContent)
    }

    @Test
    fun notesAreCreatedAndSaved() {
        val vm = newViewModel()
        vm.createNote("草稿", "<p>一</p>")
        val created = vm.awaitUi("note created") { it.message == "笔记已创建" }
        val note = created.selectedContent!!
        assertEquals("草稿", note.title)
        // saveNoteNow is a suspend call returning a Result, and getOrThrow turns a failed save
        // into the test's failure. Once it returns, the open note and its list row must already
        // show the new title.
        val saved = runBlocking { vm.saveNoteNow(note, "定稿", "<p>二</p>") }.getOrThrow()
        assertEquals("定稿", saved.title)
        assertEquals("定稿", vm.state.value.selectedContent?.title)
        assertTrue(vm.state.value.content.any { it.id == note.id && it.title == "定稿" })
    }

    @Test
    fun organiseFoldersTagsAndStars() {
        val vm = newViewModel()
        val item = vm.createNoteAndWait("读书笔记", "<p>第一章</p>")
        vm.createCategory("阅读")
        // Each folder and tag action posts its own message; waiting on each in turn keeps a step
        // from starting before the previous one has finished.
        vm.awaitUi("folder created") { it.message == "集目已创建" }
        vm.renameCategory("阅读", "书单")
        val renamed = vm.awaitUi("folder renamed") { it.message == "集目已重命名" }
        // After a rename the old name must be gone, not left beside the new one.
        assertTrue("书单" in renamed.availableCategories && "阅读" !in renamed.availableCategories)
        vm.createTag("经典")
        vm.awaitUi("tag created") { it.message == "标签已新建" }
        vm.updateContentMetadata(item, "书单", listOf("经典"), false)
        vm.awaitUi("metadata saved") { it.selectedContent?.tags == listOf("经典") }
        // Toggles the star on the copy now in state, which carries the saved folder and tags. The
        // item returned at creation predates that change.
        vm.toggleContentStar(vm.state.value.selectedContent!!)
        val starred = vm.awaitUi("starred") { it.selectedContent?.starred == true }
        assertEquals("书单", starred.selectedContent?.category)
        assertTrue("经典" in starred.availableTags)
    }

    @Test
    fun trashRestoreAndEmpty() {
        val vm = newViewModel()
        val item = vm.createNoteAndWait("过期", "<p>x</p>")
        vm.deleteContent(item)
        // Deleting must move the note to the trash and drop it from the current list, both within
        // one wait.
        vm.awaitUi("moved to trash") { s -> s.message == "内容已移入回收站" && s.content.none { it.id == item.id } }
        vm.openCollection(trashOnly = true)
        vm.awaitUi("trash listed") { s -> s.trashOnly && s.content.any { it.id == item.id } }
        // Restore gets the trash row taken from state. Once restored, the item leaves the trash
        // list that is still showing.
        vm.restoreContent(vm.state.value.content.first { it.id == item.id })
        vm.awaitUi("restored") { s -> s.message == "已恢复" && s.content.none { it.id == item.id } }
        vm.deleteContent(vm.note("过期"))
        vm.awaitUi("trashed again") { s -> s.content.any { it.id == item.id } }
        vm.emptyTrash()
        val emptied = vm.awaitUi("trash emptied") { s -> s.message == "回收站已清空" }
        // After emptying, the trash list shown must be empty.
        assertTrue(emptied.content.isEmpty())
    }

    @Test
    fun batchTagMoveAndDelete() {
        val vm = newViewModel()
        val first = vm.createNoteAndWait("甲", "<p>1</p>")
        val second = vm.createNoteAndWait("乙", "<p>2</p>")
        // Waits until both new notes are listed before selecting them.
        vm.awaitUi("both listed") { s -> s.content.count { it.id == first.id || it.id == second.id } == 2 }
        vm.toggleContentSelection(first)
        vm.toggleContentSelection(second)
        // The first toggle turns selection mode on, and the id set follows each toggle with no
        // wait.
        assertTrue(vm.state.value.selectionMode)
        assertEquals(setOf(first.id, second.id), vm.state.value.selectedIds)
        vm.batchAddTags(listOf("合集"))
        vm.awaitUi("tags added") { it.message == "已批量添加标签" }
        // A finished batch action leaves selection mode, so each later batch selects both notes
        // again.
        assertFalse(vm.state.value.selectionMode)
        assertEquals(listOf("合集"), vm.note("甲").tags)

        listOf(first, second).forEach(vm::toggleContentSelection)
        // The padded folder name is trimmed and stored without its spaces.
        vm.batchMoveToNewCategory("  归档  ")
        vm.awaitUi("moved") { it.message == "已新建集目并归集" }
        assertEquals("归档", vm.note("乙").category)

        listOf(first, second).forEach(vm::toggleContentSelection)
        vm.batchDelete()
        val deleted = vm.awaitUi("deleted") { it.message == "已移入回收站" }
        assertTrue(deleted.content.none { it.id == first.id || it.id == second.id })
    }

    @Test
    fun quickNotesAreSavedPinnedAndDeleted() {
        val vm = newViewModel()
        vm.setSection(MainSection.QUICK_NOTES)
        vm.openQuickNote()
        assertTrue(vm.state.value.creatingQuickNote)
        vm.saveQuickNote(null, "买牛奶", false, listOf("生活"), null)
        // Saving closes the editor, sets the list's scroll target to the new note and adds its tag
        // to the tag cloud. The note is found by the start of its text.
        val saved = vm.awaitUi("quick note saved") { s -> s.message == "小记已保存" && s.quickNotes.any { it.content.startsWith("买牛奶") } }
        val note = saved.quickNotes.first { it.content.startsWith("买牛奶") }
        assertEquals(note.id, saved.quickNoteScrollTarget)
        assertNull(saved.editingQuickNote)
        assertTrue("生活" in saved.quickNoteTagCloud)

        vm.setQuickNotePinned(note.id, true)
        // Pinning shows on the note's own list row.
        vm.awaitUi("pinned") { s -> s.quickNotes.first { it.id == note.id }.pinned }
        vm.deleteQuickNote(note.id)
        val deleted = vm.awaitUi("deleted") { s -> s.message == "小记已移入回收站" }
        assertTrue(deleted.quickNotes.none { it.id == note.id })
    }

    @Test
    fun appearanceSettingsAreStoredAndLockedPalettesRefused() {
        val vm = newViewModel()
        vm.setReaderFontSize(20f)
        vm.setReaderLineHeight(2f)
        vm.setThemeMode(MojiThemeMode.DARK)
        vm.setCompactContentList(true)
        // A palette other than the default stays locked without theme access.
        val locked = MojiPalette.entries.first { it != MojiPalette.TEAL }
        vm.setThemePalette(locked)
        // The refusal is applied synchronously: the palette stays TEAL and the unlock rule shows
        // as the message.
        assertEquals(MojiPalette.TEAL, vm.state.value.themePalette)
        assertEquals("完成邀请或激活满 30 天后解锁此配色", vm.state.value.message)

        // A second view model on the same app must read the settings back, which shows they were
        // stored and not just held by the first one; the refused palette is still TEAL there.
        val reopened = MojiViewModel(app).state.value
        assertEquals(20f, reopened.readerFontSize)
        assertEquals(2f, reopened.readerLineHeight)
        assertEquals(MojiThemeMode.DARK, reopened.themeMode)
        assertTrue(reopened.compactContentList)
        assertEquals(MojiPalette.TEAL, reopened.themePalette)
    }

    @Test
    fun snackbarMessagesShowAndAreConsumed() {
        val vm = newViewModel()
        vm.showMessage("已复制")
        assertEquals("已复制", vm.state.value.message)
        vm.consumeMessage()
        assertNull(vm.state.value.message)
        // A failing task shows its error as the message and clears the loading flag.
        vm.renameCategory("不存在", "  ")
        // Waits for both the error message and the loading flag cleared, so a message shown while
        // still loading would not pass.
        val failed = vm.awaitUi("failure shown") { s -> s.message != null && !s.loading }
        assertTrue(failed.message!!.isNotBlank())
    }

    @Test
    fun anEndedTrialIsReadOnlyButStillExports() {
        // The trial started 31 days ago and no account is signed in.
        SecurePreferences(app).saveTrialStartedAt(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000)
        val vm = newViewModel()
        // The backdated start takes effect already in the first load: write access is off before
        // any action.
        assertFalse(vm.state.value.account.writeAccess)
        val before = vm.state.value.content.size
        vm.createNote("不应保存", "<p>x</p>")
        vm.awaitUi("refused") { it.message == "试用已结束，当前为只读模式" }
        vm.consumeMessage()
        vm.createCategory("新集目")
        vm.awaitUi("refused again") { it.message == "试用已结束，当前为只读模式" }
        val item = vm.state.value.content.first()
        vm.updateContentMetadata(item, "新集目", item.tags, true)
        vm.awaitUi("metadata refused") { it.message == "试用已结束，当前为只读模式" }
        // A full reload after the refused writes shows that nothing was stored: the same count, no
        // new title and no new folder.
        vm.refresh()
        val after = vm.awaitUi("reloaded") { !it.loading }
        assertEquals(before, after.content.size)
        assertTrue(after.content.none { it.title == "不应保存" })
        assertTrue("新集目" !in after.availableCategories)

        // Export stays allowed in read-only mode.
        val out = java.io.File(app.cacheDir, "export.md")
        // Writes to a file URI in the cache; the file is read back and must contain the item's
        // title.
        vm.exportContent(item, true, android.net.Uri.fromFile(out))
        vm.awaitUi("exported") { it.message == "已导出" }
        assertTrue(out.readText().contains(item.title))
    }
}
