/*
 * Inserts four notes into MojiDatabase with mixed ord values, timestamps and one star. It checks
 * manualContentItems first, then moves every note to the trash and checks trashSearchPage under
 * each sort and with a query.
 */
package com.dorralin.moji.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MojiDatabaseOrderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun manualOrderPutsOrderedItemsFirstAndTrashSortsMirrorTheLists() {
        val database = MojiDatabase(app)
        fun note(id: String, title: String, at: Long, ord: Long?, starred: Boolean = false, deletedAt: Long? = null) =
            database.insertNote(Note(id, title, "<p>$title</p>", emptyList(), null, at, at, starred, ord, deletedAt))
        note("a", "banana", 100, ord = 2)
        note("b", "Apple", 400, ord = null)
        note("c", "cherry", 200, ord = 1)
        note("d", "apricot", 300, ord = null, starred = true)

        // Ordered items by ord, then the rest newest first.
        assertEquals(listOf("c", "a", "b", "d"), database.manualContentItems().map { it.id })

        // Inserting again with deletedAt set moves each note to the trash.
        listOf("a", "b", "c", "d").forEach { id -> database.insertNote(database.getNote(id)!!.copy(deletedAt = 999)) }
        fun trash(sort: ContentSort, query: String = "") = database.trashSearchPage(query, null, 0, 10, sort = sort).items.map { it.id }
        assertEquals(listOf("c", "a", "b", "d"), trash(ContentSort.MANUAL))
        // Alphabetical by title: Apple, apricot, banana, cherry.
        assertEquals(listOf("b", "d", "a", "c"), trash(ContentSort.TITLE))
        // Starred first, then newest first: d, then b (400), c (200) and a (100).
        assertEquals(listOf("d", "b", "c", "a"), trash(ContentSort.STARRED))
        // Oldest first by timestamp: 100, 200, 300, 400.
        assertEquals(listOf("a", "c", "d", "b"), trash(ContentSort.OLDEST))
        // A query narrows the trash, with % taken literally.
        assertEquals(listOf("b", "d"), trash(ContentSort.RECENT, "ap"))
        // A lone % matches no title, so it is not treated as a wildcard.
        assertEquals(emptyList<String>(), trash(ContentSort.RECENT, "%"))
        // With every note in the trash, the normal content page is empty.
        assertEquals(0, database.contentPage(null, 0, 10).total)
    }
}
