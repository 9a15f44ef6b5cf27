/*
 * Exercises MojiRepository's local operations under Robolectric: notes, quick notes, categories
 * and tags, search, trash, starter content, clip annotations and reclipping, reader fonts, editor
 * images, note import and raw database backups. Each test gets a fresh repository, built in setUp
 * after the keystore stub is installed. Test bodies run through repoTest with the repository as
 * receiver, so every suspend call runs in order under runBlocking. Expected failures go through
 * fails, which returns the thrown message so a test can compare it with the repository's exact
 * error text. Results are read back both through repository loaders and directly through database.
 */
package com.dorralin.moji.data

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

/** The repository's local jobs, through MojiRepository(context) as the view model creates it. */
@RunWith(RobolectricTestRunner::class)
class MojiRepositoryTest {
    /**
     * Robolectric's application, which also supplies the cacheDir and database path used by the
     * font, image and restore tests.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var repo: MojiRepository

    @Before
    fun setUp() {
        // Installed before the repository is constructed, so the repository already sees the
        // keystore stub when it is created.
        AndroidKeyStoreStandIn.install()
        repo = MojiRepository(app)
    }

    /**
     * Makes the repository the receiver, so test bodies call createNote and the rest unqualified;
     * runBlocking runs suspend calls one after another and lets their exceptions fail the test.
     */
    private fun repoTest(block: suspend MojiRepository.() -> Unit) = runBlocking { repo.block() }

    /**
     * assertThrows fails the test unless the block throws the given type or a subclass; the thrown
     * message is returned and may be null.
     */
    private fun <T : Throwable> fails(type: Class<T>, block: suspend MojiRepository.() -> Unit): String? =
        assertThrows(type) { runBlocking { repo.block() } }.message

    @Test
    fun notesAreCreatedSavedAndKeepAManualOrder() = repoTest {
        // A blank title falls back to the default title, and script elements are stripped from the
        // HTML body.
        val untitled = createNote("   ", "<p>body</p><script>x()</script>")
        assertEquals("新建笔记", untitled.title)
        assertFalse(untitled.contentHtml.contains("script"))
        // Title and category are trimmed, and tags are deduplicated after trimming without regard
        // to case: a, " A ", b is stored as a, b, keeping the first spelling.
        val saved = updateNote(untitled.id, " Plan ", "<p>new body</p>", "  Work  ", listOf("a", " A ", "b"), true)
        assertEquals("Plan", saved.title)
        assertEquals("Work", saved.category)
        assertEquals(listOf("a", "b"), saved.tags)
        assertTrue(saved.starred && saved.contentHtml.contains("new body"))

        createNote("Beta", "<p>shared</p>"); createNote("Gamma", "<p>shared</p>")
        // Manual order before the move, with three notes at indices 0 to 2.
        val before = database.manualContentItems().map { it.id }
        // Moving the first item to position 2 shifts the other two up and renumbers ord from 0
        // with no gaps, so [x, y, z] becomes [y, z, x] with ord 0, 1, 2.
        val moved = moveContent(contentItem(ContentKind.NOTE, before[0])!!, 2)!!
        assertEquals(listOf(before[1], before[2], before[0]), moved.map { it.id })
        assertEquals(listOf(0L, 1L, 2L), moved.map { it.ord })
        assertEquals(moved.map { it.id }, loadContent(sort = ContentSort.MANUAL).items.map { it.id })
        // A search with the manual sort keeps the same order as the plain listing.
        assertEquals(moved.filter { it.title != "Plan" }.map { it.id }, loadContent(query = "shared", sort = ContentSort.MANUAL).items.map { it.id })
        assertNull(moveContent(moved.last(), 1))
    }

    @Test
    fun quickNotesSavePinTagAndCount() = repoTest {
        // Content that is empty after trimming spaces and newlines is refused with
        // IllegalArgumentException.
        assertEquals("小记内容不能为空", fails(IllegalArgumentException::class.java) { saveQuickNote(null, "  \n ", false) })
        val first = saveQuickNote(null, "  buy milk  ", false, null, listOf("home", " home ", "todo"))
        assertEquals("buy milk", first.content)
        assertEquals(listOf("home", "todo"), first.tags)
        // Same id: an update that keeps createdAt; null tags keep the stored ones.
        val edited = saveQuickNote(first.id, "buy oat milk", false, "<p>buy <b>oat</b> milk</p>")
        assertEquals(first.createdAt, edited.createdAt)
        assertEquals(listOf("home", "todo"), edited.tags)
        saveQuickNote(null, "call mom", false, null, listOf("home"))
        assertTrue(setQuickNotePinned(first.id, true).pinned)

        // Each pair is a tag and the number of live quick notes that carry it.
        assertEquals(listOf("home" to 2, "todo" to 1), quickNoteTagCounts())
        val page = loadQuickNotes()
        // The pinned note heads the first page, and total counts both live notes.
        assertEquals(first.id, page.items.first().id)
        assertEquals(2, page.total)
        // The tag filter and the text query each select only the first note; the query matches the
        // edited text, not the original.
        assertEquals(listOf(first.id), loadQuickNotes(tags = listOf("todo")).items.map { it.id })
        assertEquals(listOf(first.id), loadQuickNotes(query = "oat").items.map { it.id })
    }

    @Test
    fun quickNotesGoToTrashComeBackAndCanBeDeletedForGood() = repoTest {
        val a = saveQuickNote(null, "alpha", false)
        val b = saveQuickNote(null, "beta", false)
        // The unknown id is ignored rather than failing. Deletion only sets deletedAt, so the rows
        // stay readable through the database while loadQuickNotes stops listing them.
        deleteQuickNotes(listOf(a.id, b.id, "unknown"))
        assertEquals(0, loadQuickNotes().total)
        assertNotNull(database.getQuickNote(a.id)!!.deletedAt)

        // restoreQuickNotes returns only the notes it brought back and skips the unknown id.
        assertEquals(listOf(a.id), restoreQuickNotes(listOf(a.id, "unknown")).map { it.id })
        assertEquals(listOf(a.id), loadQuickNotes().items.map { it.id })
        // Unlike deleteQuickNotes, this removes the row itself, so getQuickNote returns null.
        permanentlyDeleteQuickNotes(listOf(b.id))
        assertNull(database.getQuickNote(b.id))
    }

    @Test
    fun quickNoteBecomesANoteAndGoesToTrash() = repoTest {
        val quick = saveQuickNote(null, "Reading list\nA <good> book", false, null, listOf("books"))
        // The first line becomes the title and the text is HTML-escaped into the body. The note
        // keeps the quick note's createdAt, and the quick note is moved to the trash.
        val note = convertQuickNoteToNote(quick.id, "Reading list\nA <good> book", false)
        assertEquals("Reading list", note.title)
        assertTrue(note.contentHtml.contains("&lt;good&gt;"))
        assertEquals(quick.createdAt, note.createdAt)
        assertNotNull(database.getQuickNote(quick.id)!!.deletedAt)
        // The source quick note is now in the trash, so converting it again is refused.
        assertEquals("回收站中的小记不能转换", fails(IllegalArgumentException::class.java) { convertQuickNoteToNote(quick.id, "again", false) })
        // With no id, blank text fails the same emptiness check as saveQuickNote.
        assertEquals("小记内容不能为空", fails(IllegalArgumentException::class.java) { convertQuickNoteToNote(null, " ", false) })
    }

    @Test
    fun categoriesAndTagsAreCreatedRenamedAndDeleted() = repoTest {
        // Names are trimmed and inner runs of whitespace, newlines included, collapse to one
        // space.
        assertEquals("Reading list", createCategory("  Reading \n list "))
        assertEquals("请输入集目名称", fails(IllegalArgumentException::class.java) { createCategory("  ") })
        assertEquals("请输入标签名称", fails(IllegalArgumentException::class.java) { createTag(" ") })
        assertEquals("later", createTag(" later "))
        // A note in the new category carrying the new tag plus one more, used to check that
        // renames and deletes reach the note.
        val note = createNote("N", "<p>x</p>", "Reading list", listOf("later", "keep"))
        assertTrue("Reading list" in contentCategories() && "later" in contentTags())

        // Tags that differ only in case are counted together.
        createNote("M", "<p>y</p>", null, listOf("Later"))
        // The count map is keyed by the lowercase form, and later plus Later gives 2.
        assertEquals(2, contentCollectionCounts().tags["later"])

        // The new name is normalised the same way as on creation, and the note's category is
        // rewritten, as the reload below shows.
        assertEquals("To read", renameCategory("Reading list", " To  read "))
        assertEquals("someday", renameTag("later", "someday"))
        val renamed = loadContentItem(ContentKind.NOTE, note.id)!!
        assertEquals("To read", renamed.category)
        // The renamed tag keeps its place in the note's tag list.
        assertEquals(listOf("someday", "keep"), renamed.tags)
        assertEquals("请输入集目名称", fails(IllegalArgumentException::class.java) { renameCategory("To read", "") })

        // Deleting a category clears it on the note instead of deleting the note; deleting a tag
        // removes just that tag from the note's list.
        deleteCategory("To read")
        deleteTag("someday")
        val cleared = loadContentItem(ContentKind.NOTE, note.id)!!
        assertNull(cleared.category)
        assertEquals(listOf("keep"), cleared.tags)
        assertFalse("To read" in contentCategories() || "someday" in contentTags())
    }

    @Test
    fun searchGoesThroughTheIndexWithFiltersAndSorts() = repoTest {
        val pie = createNote("Apple pie", "<p>apple with cinnamon</p>", "Food", listOf("sweet"))
        val cider = createNote("Apple cider", "<p>a drink</p>")
        createNote("Banana", "<p>yellow</p>")
        // Stars the cider note and clears its category and tags, so it is the only starred hit and
        // has neither Food nor sweet.
        updateContentMetadata(ContentKind.NOTE, cider.id, null, emptyList(), true)

        val hits = loadContent(query = "apple")
        assertEquals(setOf(pie.id, cider.id), hits.items.map { it.id }.toSet())
        // Every hit that comes from the search index carries a searchMatch.
        assertTrue(hits.items.all { it.searchMatch != null })
        assertEquals(listOf(pie.id), loadContent(query = "apple", category = "Food").items.map { it.id })
        assertEquals(listOf(pie.id), loadContent(query = "apple", tag = "sweet").items.map { it.id })
        assertEquals(listOf(cider.id), loadContent(query = "apple", starredOnly = true).items.map { it.id })
        // Title sort is ascending, so Apple cider comes before Apple pie.
        assertEquals(listOf(cider.id, pie.id), loadContent(query = "apple", sort = ContentSort.TITLE).items.map { it.id })
        // The starred cider sorts ahead of the unstarred pie.
        assertEquals(listOf(cider.id, pie.id), loadContent(query = "apple", sort = ContentSort.STARRED).items.map { it.id })
        // No clips exist, so a search limited to CLIP is empty.
        assertTrue(loadContent(query = "apple", kind = ContentKind.CLIP).items.isEmpty())

        // A change invalidates the index: the trashed note leaves the results and is found in the trash.
        deleteContent(ContentKind.NOTE, pie.id)
        assertEquals(listOf(cider.id), loadContent(query = "apple").items.map { it.id })
        // Searching the trash still reaches body text, here a word that appears only in the
        // trashed pie's body.
        assertEquals(listOf(pie.id), loadContent(query = "cinnamon", trashOnly = true).items.map { it.id })
    }

    @Test
    fun trashDeletesRestoresAndEmpties() = repoTest {
        val keep = createNote("Keep", "<p>k</p>")
        val gone = createNote("Gone", "<p>g</p>")
        val other = createNote("Other", "<p>o</p>")
        // deleteContent returns the trashed item with deletedAt set.
        val deleted = deleteContent(ContentKind.NOTE, keep.id)
        assertNotNull(deleted.deletedAt)
        deleteContent(ContentKind.NOTE, gone.id)
        deleteContent(ContentKind.NOTE, other.id)
        assertEquals(3, loadContent(trashOnly = true).total)
        // An unknown id throws IllegalStateException, not IllegalArgumentException.
        assertEquals("笔记不存在", fails(IllegalStateException::class.java) { deleteContent(ContentKind.NOTE, "nope") })

        assertNull(restoreContent(ContentKind.NOTE, keep.id)!!.deletedAt)
        permanentlyDeleteContent(ContentKind.NOTE, gone.id)
        assertNull(contentItem(ContentKind.NOTE, gone.id))
        assertEquals(listOf(other.id), loadContent(trashOnly = true).items.map { it.id })
        // Permanently removes whatever is still in the trash, here only the other note, and leaves
        // the restored note live.
        emptyTrash()
        assertEquals(0, loadContent(trashOnly = true).total)
        assertEquals(listOf(keep.id), loadContent().items.map { it.id })
    }

    @Test
    fun starterContentIsSeededOnlyOnFirstRun() = repoTest {
        // Seeds clips, notes and quick notes, plus an annotation attached to one known starter
        // clip.
        ensureStarterContent()
        val clips = database.listClips()
        assertTrue(clips.isNotEmpty() && database.listNotes().isNotEmpty() && database.listQuickNotes().isNotEmpty())
        assertEquals("starter-android-annotation-guide", database.listAnnotations(clips.first { it.id == "starter-android-clip-feature-map" }.id).single().id)
        val total = loadContent().total
        // A second call adds nothing, so the total stays the same.
        ensureStarterContent()
        assertEquals(total, loadContent().total)
    }

    @Test
    fun annotationsAreAddedUpdatedDeletedAndReanchoredAfterAReclip() = repoTest {
        ensureStarterContent()
        val clip = database.getClip("starter-android-clip-workflow")!!
        // Plain text of the clip body; the annotation position is a character offset into this
        // text.
        val text = Jsoup.parseBodyFragment(clip.content).body().wholeText()
        // A ten-character quote taken from inside the trimmed text, with its offset found in the
        // untrimmed text.
        val quote = text.trim().substring(4, 14)
        val position = text.indexOf(quote)
        // A blank quote is refused before anything else is checked.
        assertEquals("请先选择正文", fails(IllegalArgumentException::class.java) { annotateClip(clip.id, "  ", "n", "#fff", null) })
        // A blank note together with a color that trims to none counts as having neither, so it is
        // refused.
        assertEquals("请先添加批注内容或选择高亮颜色", fails(IllegalArgumentException::class.java) { annotateClip(clip.id, quote, " ", " None ", null) })

        // The note is trimmed and an empty color is stored as none; the explicit id a1 lets the
        // test find this record again.
        val annotated = annotateClip(clip.id, quote, " why ", "", position, "a1")
        val record = annotated.annotations.single { it.id == "a1" }
        assertEquals("why" to "none", record.note to record.color)
        // Adding an annotation also moves the clip's updatedAt forward.
        assertTrue(database.getClip(clip.id)!!.updatedAt > clip.updatedAt)
        // An empty note with a real color keeps the annotation and changes only its color.
        assertEquals("#f5e6a8", updateAnnotation(clip.id, "a1", "", "#f5e6a8").annotations.single { it.id == "a1" }.color)

        val prefix = "<p>新的开头。</p>"
        // The old content with one paragraph in front, so the quote's text offset grows by exactly
        // the length of that paragraph's text.
        val newContent = prefix + clip.content
        val prepared = PreparedReclip(
            current = clip,
            draft = ClipDraft(clip.url, clip.title, clip.author, clip.source, newContent, clip.excerpt, null, null),
            assessment = assessClipContentChange(clip.content, newContent)
        )
        val reclipped = applyReclip(prepared)
        assertEquals(newContent, reclipped.contentHtml)
        // Worked example: a quote at offset p moves to p + 5, since the new paragraph's text is
        // five characters.
        assertEquals(position + "新的开头。".length, reclipped.annotations.single { it.id == "a1" }.position)
        // The prepared snapshot is stale now, so applying it again is refused.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { applyReclip(prepared) } }

        // Clearing both note and color deletes the annotation; deleteAnnotation removes another.
        assertTrue(updateAnnotation(clip.id, "a1", null, "none").annotations.none { it.id == "a1" })
        // A second annotation on the same quote, removed through deleteAnnotation instead of by
        // clearing its fields.
        annotateClip(clip.id, quote, "second", "none", position, "a2")
        assertTrue(deleteAnnotation(clip.id, "a2").annotations.none { it.id == "a2" })
    }

    @Test
    fun readerFontsAreImportedAndRemoved() = repoTest {
        // The file name without its extension becomes the font's name.
        val file = File(app.cacheDir, "My Serif.ttf").apply { writeBytes(byteArrayOf(0, 1, 0, 0) + ByteArray(64) { 7 }) }
        val font = importReaderFont(Uri.fromFile(file))
        assertEquals("My Serif", font.name)
        // The stored copy is looked up by font id and has the same size as the source file.
        assertEquals(file.length(), readerFontFile(font.id)!!.length())
        deleteReaderFont(font.id)
        assertNull(readerFontFile(font.id))

        val text = File(app.cacheDir, "notes.txt").apply { writeText("plain text, not a font") }
        // A file that is not a font is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { importReaderFont(Uri.fromFile(text)) } }
    }

    @Test
    fun editorImagesArePersistedAsLocalAssets() = repoTest {
        val bytes = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47) + ByteArray(100) { it.toByte() }
        // The asset URL uses the moji-asset scheme and takes its extension from the MIME type.
        val asset = persistEditorImage(bytes, "image/png", "content://picker/1")!!
        assertTrue(asset.url.startsWith("moji-asset://asset/") && asset.url.endsWith(".png"))
        // readAsset returns the MIME type paired with the stored bytes, which match the input
        // exactly.
        assertEquals("image/png", readAsset(asset.url)!!.first)
        assertTrue(bytes.contentEquals(readAsset(asset.url)!!.second))
        // Empty bytes produce no asset.
        assertNull(persistEditorImage(ByteArray(0), "image/png", "content://picker/2"))
    }

    @Test
    fun importedNotesKeepTheirAssetsAndSkipRepeatedTitles() = repoTest {
        createNote("Existing", "<p>e</p>")
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 1, 2, 3)
        // Builds one import entry whose tag and category need trimming, with createdAt 1000,
        // updatedAt 0 and a file name derived from the title.
        fun input(title: String, body: String, assets: List<NoteImportAsset> = emptyList()) =
            NoteImportInput(title, body, listOf(" t "), " Imported ", false, 1_000L, 0L, "$title.md", assets)
        // Of the four entries only two are imported. " trip " matches Trip after trimming and case
        // folding, "existing" clashes with the note made above, and the blank title gets the
        // default import title.
        val count = importNotes(
            listOf(
                input("Trip", "<p>pic <img data-moji-import-asset=\"h1\"></p>", listOf(NoteImportAsset("h1", png, "image/png", "img/a.png"))),
                input(" trip ", "<p>same title</p>"),
                input("existing", "<p>clash</p>"),
                input("  ", "<p>untitled</p>")
            )
        )
        assertEquals(2, count)
        val notes = database.listNotes().associateBy { it.title }
        val trip = notes.getValue("Trip")
        // The import placeholder attribute is replaced by a content-addressed asset URL: 64 hex
        // characters plus the .png extension.
        val url = Regex("moji-asset://asset/[a-f0-9]{64}\\.png").find(trip.body)!!.value
        assertTrue(png.contentEquals(readAsset(url)!!.second))
        assertEquals(listOf("t") to "Imported", trip.tags to trip.category)
        assertEquals(1_000L, trip.createdAt)
        // createdAt is kept from the input, but updatedAt is set at import time instead of the
        // input's 0.
        assertTrue(trip.updatedAt > 1_000L)
        assertTrue("导入笔记" in notes)
        // An empty list imports nothing and returns 0.
        assertEquals(0, importNotes(emptyList()))
    }

    @Test
    fun rawBackupBytesRestoreTheSavedState() = repoTest {
        val kept = createNote("Kept", "<p>k</p>")
        // Raw bytes of the database at this point, before Later exists.
        val bytes = database.exportBytes()
        val later = createNote("Later", "<p>l</p>")
        // Replacing the database from the earlier bytes drops the note created after them.
        database.replaceFromBytes(bytes)
        assertNotNull(contentItem(ContentKind.NOTE, kept.id))
        assertNull(contentItem(ContentKind.NOTE, later.id))
        // Bytes that are not a database are refused, and the current data stays readable.
        assertThrows(IllegalArgumentException::class.java) { database.replaceFromBytes("not a database".toByteArray()) }
        assertNotNull(contentItem(ContentKind.NOTE, kept.id))
        // When the current database can't be set aside, the restore fails and leaves it in place.
        val live = app.getDatabasePath(MojiDatabase.DATABASE_NAME)
        // Puts a non-empty directory at the side path next to the live database file, so the
        // current database has nowhere to be moved.
        File(live.parentFile, "${live.name}.before-restore/busy").apply { parentFile!!.mkdirs(); writeText("x") }
        assertThrows(IllegalArgumentException::class.java) { database.replaceFromBytes(bytes) }
        assertNotNull(contentItem(ContentKind.NOTE, kept.id))
    }
}
