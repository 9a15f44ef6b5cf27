package com.dorralin.moji.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentSearchIndexTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun note(id: String, title: String, body: String, timestamp: Long, tags: List<String> = emptyList()) =
        Note(id, title, "<p>$body</p>", tags, null, timestamp, timestamp).toContentItem()

    @Test
    fun ranksTitleAboveBodyRequiresEveryTermAndFollowsChanges() {
        val index = ContentSearchIndex(app)
        val clip = Clip("c1", "https://example.org/a", "Kotlin 协程入门", content = "<p>讲解挂起函数</p>", savedAt = 100)
            .toContentItem(emptyList())
        val items = listOf(
            note("n1", "随笔", "今天读了一点 Kotlin 协程的资料", 300),
            note("n2", "Kotlin 协程", "标题命中", 200, listOf("编程")),
            note("n3", "无关", "只提到 Kotlin", 400),
            clip,
        )
        index.synchronize(items)

        // Both terms must occur; the exact-title note ranks first, then the clip (title hits),
        // then the body-only note. n3 lacks "协程".
        val page = index.search("kotlin 协程")
        assertEquals(listOf("note:n2", "clip:c1", "note:n1"), page.hits.map { it.key })
        assertEquals(3, page.total)
        assertTrue(SearchField.TITLE in page.hits.first().match.fields)
        // Kind filter and paging keep the full total of that kind.
        assertEquals(listOf("clip:c1"), index.search("协程", ContentKind.CLIP).hits.map { it.key })
        val second = index.search("协程", null, offset = 1, limit = 1)
        assertEquals(listOf("clip:c1"), second.hits.map { it.key })
        assertEquals(3, second.total)
        // Tags are searchable.
        assertEquals(listOf("note:n2"), index.search("编程").hits.map { it.key })

        // A removed item leaves the index and a changed one is matched by its new text.
        index.synchronize(listOf(items[0].copy(title = "Rust 笔记", excerpt = "所有权", contentHtml = "<p>所有权</p>", timestamp = 301), clip))
        assertEquals(listOf("note:n1"), index.search("所有权").hits.map { it.key })
        assertEquals(listOf("clip:c1"), index.search("kotlin 协程").hits.map { it.key })
        assertEquals(0, index.search("   ").total)
    }
}
