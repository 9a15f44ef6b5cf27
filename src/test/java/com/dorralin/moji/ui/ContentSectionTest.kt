package com.dorralin.moji.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.test.core.app.ApplicationProvider
import com.dorralin.moji.MainSection
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.awaitUi
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.ContentSort
import com.dorralin.moji.newTestViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The library sections as the screen shows them: ContentSection over a real view model and repository. */
// A phone's height: on Robolectric's default 320x470dp screen the batch tag dialog, which does not scroll,
// puts its buttons below the edge.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class ContentSectionTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: MojiViewModel

    @Before
    fun setUp() {
        vm = newTestViewModel(app)
    }

    private fun show(twoPane: Boolean = false) {
        compose.setContent {
            val state by vm.state.collectAsState()
            MojiTheme { ContentSection(state, twoPane, false, rememberLazyListState(), vm) }
        }
        compose.waitForIdle()
    }

    private fun note(title: String, category: String? = null, tags: List<String> = emptyList()): ContentItem =
        runBlocking { vm.repository.createNote(title, "<p>$title</p>", category, tags) }

    // refresh() raises no flag to wait on: wait until the list holds what the repository holds (a list shown
    // before the new items arrive keeps its first row in place and puts them above, out of sight).
    private fun reload() {
        vm.refresh()
        val expected = runBlocking { vm.repository.loadContent(limit = 50).items }.map { it.id to it.starred }.toSet()
        vm.awaitUi("reloaded") { s -> s.content.map { it.id to it.starred }.toSet() == expected }
        compose.waitForIdle()
    }

    private fun text(value: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }.let { compose.onAllNodes(hasText(value)).onFirst() }
    private fun gone(value: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(value)).fetchSemanticsNodes().isEmpty() }
    // The last match: an open sheet or menu is composed after the list (a card may show the same word as a chip).
    private fun clickText(value: String) { compose.onAllNodes(hasText(value)).onLast().performClick(); compose.waitForIdle() }
    // A card is scrolled into view first: a list keeps its first row in place when items arrive or move above it.
    private fun card(value: String): SemanticsNodeInteraction {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(value))
        compose.waitForIdle()
        return compose.onAllNodes(hasText(value)).onFirst()
    }
    private fun closeOpenItem() { vm.selectContent(null); compose.waitForIdle() }
    private fun longPress(value: String) { card(value).performTouchInput { longClick() }; compose.waitForIdle() }
    // A chip of the filter sheet, scrolled into the sheet's view.
    private fun pick(value: String) { compose.onAllNodes(hasText(value)).onLast().performScrollTo().performClick(); compose.waitForIdle() }
    private fun batch(action: String) {
        compose.onNodeWithContentDescription("批量操作").performClick()
        compose.waitForIdle()
        clickText(action)
    }

    @Test
    fun eachSectionListsItsItems() {
        note("一条笔记")
        reload()
        show()
        text("一条笔记").assertExists()
        val clip = vm.state.value.content.first { it.kind == ContentKind.CLIP }
        vm.setSection(MainSection.CLIPS)
        vm.awaitUi("clips") { s -> !s.contentRefreshing && s.content.isNotEmpty() && s.content.all { it.kind == ContentKind.CLIP } }
        compose.waitForIdle()
        text(clip.title).assertExists()
        gone("一条笔记")
        vm.setSection(MainSection.NOTES)
        vm.awaitUi("notes") { s -> !s.contentRefreshing && s.content.isNotEmpty() && s.content.all { it.kind == ContentKind.NOTE } }
        compose.waitForIdle()
        text("一条笔记").assertExists()
        gone(clip.title)
    }

    @Test
    fun filterByCategoryThenTag() {
        note("工作甲", "工作", listOf("急"))
        note("工作乙", "工作")
        note("生活丙", "生活", listOf("急"))
        reload()
        show()
        clickText("筛选")
        pick("工作")
        clickText("应用")
        vm.awaitUi("category applied") { s -> !s.contentRefreshing && s.categoryFilter == "工作" }
        compose.waitForIdle()
        text("工作甲").assertExists(); text("工作乙").assertExists(); gone("生活丙")
        // Dropping the category chip, then a tag through the sheet.
        clickText("工作 ×")
        vm.awaitUi("category dropped") { s -> !s.contentRefreshing && s.categoryFilter == null }
        clickText("筛选")
        pick("#急")
        clickText("应用")
        vm.awaitUi("tag applied") { s -> !s.contentRefreshing && s.tagFilter == "急" }
        compose.waitForIdle()
        text("工作甲").assertExists(); text("生活丙").assertExists(); gone("工作乙")
    }

    @Test
    fun sortByTitle() {
        note("乙 b"); note("甲 a")
        reload()
        show()
        clickText("筛选")
        pick("标题")
        clickText("应用")
        val state = vm.awaitUi("sorted") { s -> s.contentSort == ContentSort.TITLE && s.content.size >= 2 && s.content.map { it.title } == s.content.map { it.title }.sorted() }
        val titles = state.content.map { it.title }
        assertEquals(titles.sorted(), titles)
    }

    @Test
    fun openAndUnstarAnItem() {
        val item = note("要读的笔记")
        runBlocking { vm.repository.updateContentMetadata(item.kind, item.id, null, emptyList(), true) }
        reload()
        show()
        card("要读的笔记").performClick()
        assertEquals(item.id, vm.awaitUi("opened") { it.selectedContent != null }.selectedContent?.id)
        // In one pane the open item covers the list until it is closed.
        closeOpenItem()
        compose.onNodeWithContentDescription("取消收藏").performClick()
        vm.awaitUi("unstarred") { s -> s.content.first { it.id == item.id }.starred.not() }
    }

    @Test
    fun trashRestoreAndEmptyTrash() {
        note("将删除")
        reload()
        show()
        longPress("将删除")
        batch("删除")
        vm.awaitUi("deleted") { s -> !s.contentRefreshing && s.content.none { it.title == "将删除" } }
        vm.openCollection(trashOnly = true)
        vm.awaitUi("trash") { s -> !s.contentRefreshing && s.trashOnly && s.content.any { it.title == "将删除" } }
        compose.waitForIdle()
        longPress("将删除")
        batch("恢复")
        vm.awaitUi("restored") { s -> !s.contentRefreshing && s.content.none { it.title == "将删除" } }
        assertTrue(runBlocking { vm.repository.loadContent(limit = 200).items.any { it.title == "将删除" } })
        // Delete again and empty the trash.
        vm.openCollection()
        vm.awaitUi("all") { s -> !s.contentRefreshing && !s.trashOnly && s.content.any { it.title == "将删除" } }
        compose.waitForIdle()
        longPress("将删除")
        batch("删除")
        vm.openCollection(trashOnly = true)
        vm.awaitUi("trash again") { s -> !s.contentRefreshing && s.trashOnly && s.content.isNotEmpty() }
        compose.waitForIdle()
        compose.onNodeWithContentDescription("清空回收站").performClick()
        compose.waitForIdle()
        clickText("清空")
        vm.awaitUi("emptied") { s -> !s.contentRefreshing && s.trashOnly && s.content.isEmpty() }
    }

    @Test
    fun backEndsTheSelectionAndKeepsTheList() {
        note("甲条")
        reload()
        show()
        longPress("甲条")
        text("已选 1 项").assertExists()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        gone("已选 1 项")
        assertFalse(vm.state.value.selectionMode)
        assertFalse(compose.activity.isFinishing)
        text("甲条").assertExists()
    }

    @Test
    fun selectTwoMoveToNewCategoryAndTag() {
        note("甲条"); note("乙条")
        reload()
        show()
        longPress("甲条")
        card("乙条").performClick(); compose.waitForIdle()
        assertEquals(2, vm.state.value.selectedIds.size)
        batch("归集")
        compose.onNode(hasText("新建集目")).performTextInput("读书")
        clickText("确定")
        vm.awaitUi("moved") { s -> !s.contentRefreshing && s.content.filter { it.title in setOf("甲条", "乙条") }.all { it.category == "读书" } }
        // The view model opens the last item that it moved.
        closeOpenItem()
        longPress("甲条")
        card("乙条").performClick(); compose.waitForIdle()
        batch("标签")
        compose.onNode(hasText("新增标签")).performTextInput("精读")
        clickText("确定")
        vm.awaitUi("tagged") { s -> !s.contentRefreshing && s.content.filter { it.title in setOf("甲条", "乙条") }.all { "精读" in it.tags } }
    }

    @Test
    fun manageCategoriesAndTags() {
        note("归类笔记", "旧集", listOf("旧签"))
        runBlocking { vm.repository.createCategory("已有") }
        reload()
        show()
        compose.onNodeWithContentDescription("集目与标签").performClick()
        compose.waitForIdle()
        compose.onNode(hasText("新集目")).performTextInput("新建的")
        clickText("添加")
        vm.awaitUi("created") { "新建的" in it.availableCategories }
        // The sheet opens half way; its rows below the screen's edge take no clicks.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.Expand)).performSemanticsAction(SemanticsActions.Expand)
        compose.waitForIdle()
        // Renaming onto a name that exists moves the items there (the data layer merges; only a
        // blank or unchanged name is refused).
        rowAction("旧集", 0)
        rename("已有")
        vm.awaitUi("merged") { s -> "旧集" !in s.availableCategories && s.content.first { it.title == "归类笔记" }.category == "已有" }
        vm.createTag("另签") // the sheet has no field for a new tag
        vm.awaitUi("tag created") { "另签" in it.availableTags }
        compose.waitForIdle()
        rowAction("#旧签", 0)
        rename("新签")
        vm.awaitUi("tag renamed") { "新签" in it.availableTags && "旧签" !in it.availableTags }
        rowAction("新建的", 1)
        clickText("删除")
        vm.awaitUi("category deleted") { "新建的" !in it.availableCategories }
        rowAction("#另签", 1)
        clickText("删除")
        vm.awaitUi("tag deleted") { "另签" !in it.availableTags }
        assertFalse("旧签" in vm.state.value.availableTags)
    }

    /** Clicks the edit (0) or delete (1) button of a row of the open 集目与标签 sheet. */
    private fun rowAction(name: String, button: Int) {
        compose.waitUntil(5_000) { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().size > 1 }
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(name))
        compose.waitForIdle()
        val row = compose.onAllNodes(hasText(name)).onLast().fetchSemanticsNode().boundsInRoot
        val target = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.left >= row.right - 1f && it.boundsInRoot.center.y in row.top..row.bottom }
            .sortedBy { it.boundsInRoot.left }[button]
        compose.onNode(SemanticsMatcher("node ${target.id}") { it.id == target.id }).performClick()
        compose.waitForIdle()
    }

    private fun rename(to: String) {
        // The dialog's field (its window comes last) holds the old name.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(to)
        clickText("保存")
    }
}
