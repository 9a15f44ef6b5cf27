/*
 * Drives MojiViewModel's export, import and backup actions against file Uris in the app's cache
 * and files directories, then checks the bytes written and the rows left behind. Setup installs
 * the key store and a test WorkManager before building the view model, then waits for its first
 * load. The act helper clears the pending message, runs one action and waits for a message with
 * loading off, then returns that message. Export checks open the written HTML, Markdown, zip, DOCX
 * and EPUB files directly, and import and restore checks read back through the database and
 * readAsset.
 */
package com.dorralin.moji.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.awaitUi
import com.dorralin.moji.installTestWorkManager
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.documents.TreeDocumentsProvider
import stubs.keystore.AndroidKeyStoreStandIn

/** Export, import and backup through the view model's members, as the screens call them with picked Uris. */
@RunWith(RobolectricTestRunner::class)
class ExportImportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vm: MojiViewModel
    private lateinit var repo: MojiRepository
    /**
     * Image bytes from a base64 literal, stored as image/png and compared byte for byte after each
     * export, import and restore.
     */
    private val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT)

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // WorkManager on one background thread, as in MojiViewModelTest (the view model's init configures sync).
        installTestWorkManager(app)
        vm = MojiViewModel(app)
        repo = vm.repository
        vm.awaitUi("first load") { it.content.isNotEmpty() }
    }

    /** Runs one view model action and returns the message its task ends with. */
    private fun act(action: MojiViewModel.() -> Unit): String {
        // Clearing the old message first keeps awaitUi from returning early on the previous task's
        // message.
        vm.consumeMessage()
        vm.action()
        return vm.awaitUi("task finished") { it.message != null && !it.loading }.message!!
    }

    /**
     * Makes sure the parent directory exists and deletes any file left from an earlier run, so
     * each export writes a fresh file.
     */
    private fun file(name: String) = File(app.cacheDir, name).apply { parentFile!!.mkdirs(); delete() }

    /**
     * Reads every entry into a map keyed by entry name. LinkedHashMap keeps the stream order.
     */
    private fun unzip(bytes: ByteArray): LinkedHashMap<String, ByteArray> = linkedMapOf<String, ByteArray>().apply {
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip -> while (true) { val e = zip.nextEntry ?: break; put(e.name, zip.readBytes()) } }
    }

    private fun wellFormed(xml: ByteArray) {
        // Parsing throws on malformed XML, which fails the test. The parsed document is not used.
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(ByteArrayInputStream(xml))
    }

    @Test
    fun clipAndNoteWithAnImageExportToEveryFormat() {
        // Stores the bytes as an editor image. The returned url is what the note and clip bodies
        // embed.
        val image = runBlocking { repo.persistEditorImage(png, "image/png", "test")!! }
        val body = "<p>Body <strong>text</strong></p><p><img src=\"${image.url}\"></p>"
        val note = runBlocking { repo.createNote("Note title", body) }
        // The clip is inserted straight into the database with a source URL, while the note has
        // none. The source checks below tell the two apart.
        repo.database.insertClip(Clip(id = "clip-1", url = "https://example.com/article", title = "Clip title", content = body, savedAt = 1_700_000_000_000))
        val clip = repo.contentItem(ContentKind.CLIP, "clip-1")!!
        val base64 = Base64.encodeToString(png, Base64.NO_WRAP)
        for (item in listOf(note, clip)) {
            val source = if (item.kind == ContentKind.CLIP) "https://example.com/article" else null
            val html = file("export.html")
            val md = file("export.md")
            // The boolean picks HTML (false) or Markdown (true).
            assertEquals("已导出", act { exportContent(item, false, Uri.fromFile(html)) })
            assertEquals("已导出", act { exportContent(item, true, Uri.fromFile(md)) })
            val printable = runBlocking { vm.printableHtml(item) }
            val texts = listOf(html.readText(), md.readText(), printable)
            texts.forEach { text ->
                assertTrue(text, text.contains(item.title) && text.contains("text") && text.contains("data:image/png;base64,$base64"))
                // The source URL appears exactly when the item is the clip.
                assertEquals(source != null, text.contains("https://example.com/article"))
            }
            assertTrue(texts[1].contains("# ${item.title}\n") && texts[1].contains("**text**"))
            // printableHtml gives the same text as the HTML export.
            assertEquals(texts[0], printable)

            val out = mapOf("markdown_bundle" to file("export.zip"), "docx" to file("export.docx"), "epub" to file("export.epub"))
            out.forEach { (format, target) -> assertEquals("已导出", act { exportBinary(item, format, Uri.fromFile(target)) }) }
            val bundle = unzip(out.getValue("markdown_bundle").readBytes())
            // The bundle stores the image under assets/ by the last segment of its asset URL. Its
            // .md file links that relative path.
            val asset = "assets/" + image.url.substringAfterLast('/')
            assertArrayEquals(png, bundle[asset])
            assertTrue(bundle["${item.title}.md"]!!.decodeToString().contains("![]($asset)"))

            val docx = unzip(out.getValue("docx").readBytes())
            // These four entries form the minimal DOCX package, and every xml or rels entry must
            // parse.
            assertTrue(docx.keys.containsAll(listOf("[Content_Types].xml", "_rels/.rels", "word/document.xml", "word/_rels/document.xml.rels")))
            docx.filterKeys { it.endsWith("xml") || it.endsWith("rels") }.values.forEach(::wellFormed)
            val document = docx["word/document.xml"]!!.decodeToString()
            // The image is referenced by relationship id rIdImage1 and stored as
            // word/media/image1.png.
            assertTrue(document.contains(item.title) && document.contains("text") && document.contains("r:embed=\"rIdImage1\""))
            assertEquals(source != null, document.contains("https://example.com/article"))
            assertArrayEquals(png, docx["word/media/image1.png"])

            val epubBytes = out.getValue("epub").readBytes()
            val first = ZipInputStream(ByteArrayInputStream(epubBytes)).use { it.nextEntry!! }
            // The EPUB container format requires mimetype as the first entry, stored uncompressed.
            assertEquals("mimetype" to ZipEntry.STORED, first.name to first.method)
            val epub = unzip(epubBytes)
            assertEquals("application/epub+zip", epub["mimetype"]!!.decodeToString())
            listOf("META-INF/container.xml", "OEBPS/content.opf", "OEBPS/nav.xhtml", "OEBPS/content.xhtml").forEach { wellFormed(epub[it]!!) }
            val chapter = epub["OEBPS/content.xhtml"]!!.decodeToString()
            // The chapter points at images/ plus the asset file name, and the file itself sits
            // under OEBPS/images.
            assertTrue(chapter.contains(item.title) && chapter.contains("text") && chapter.contains("images/${image.url.substringAfterLast('/')}"))
            assertEquals(source != null, chapter.contains("https://example.com/article"))
            assertArrayEquals(png, epub["OEBPS/images/${image.url.substringAfterLast('/')}"])
        }
    }

    @Test
    fun markdownFilesAndAFolderWithAnImageBecomeNotes() {
        val dir = File(app.cacheDir, "picked").apply { deleteRecursively(); mkdirs() }
        // Front matter gives title, tags and starred, and the quoted string "true" still sets
        // starred.
        val first = File(dir, "first.md").apply { writeText("---\ntitle: \"First\"\ntags: [\"a\", \"b\"]\nstarred: \"true\"\n---\n\n# First\n\nHello *world*\n") }
        val second = File(dir, "second.md").apply { writeText("Plain **markdown**\n") }
        val other = File(dir, "slides.pdf").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The PDF is skipped and listed as a warning in the message, while both Markdown files
        // become notes.
        assertEquals("已导入 2 篇笔记；1 项跳过/警告：slides.pdf：不支持的文件类型，已跳过", act { importUris(listOf(first, second, other).map(Uri::fromFile)) })
        val notes = repo.database.listNotes()
        val firstNote = notes.single { it.title == "First" }
        // With no front matter or heading, the title is the file name without .md.
        assertTrue(notes.any { it.title == "second" && it.body.contains("markdown") })
        assertEquals(listOf("a", "b"), firstNote.tags)
        assertTrue(firstNote.starred && firstNote.body.contains("<em>world</em>"))

        val tree = File(app.cacheDir, "tree").apply { deleteRecursively(); mkdirs() }
        File(tree, "notes").mkdirs()
        // One image exists beside the file and one does not. The missing one becomes a warning,
        // and the note is still imported.
        File(tree, "notes/trip.md").writeText("# Trip\n\nSee ![photo](photo.png) and ![lost](gone.png)\n")
        File(tree, "notes/photo.png").writeBytes(png)
        File(tree, "readme.txt").writeText("line one\nline two")
        // TreeDocumentsProvider.serve exposes the directory as a document-tree Uri for importTree.
        val treeUri = TreeDocumentsProvider.serve(tree)
        // The readme.txt counts as the second note, titled by its file name.
        assertEquals("已从文件夹导入 2 篇笔记；1 项跳过/警告：notes/trip.md：找不到图片 gone.png", act { importTree(treeUri) })
        val stored = repo.database.listNotes()
        assertTrue(stored.any { it.title == "readme" && it.body.contains("line two") })
        val trip = stored.single { it.title == "Trip" }
        // The imported image is stored under a URL built from the SHA-256 of its bytes and its
        // extension.
        val url = ContentAssetStore.assetUrl(ContentAssetStore.sha256(png), "png")
        assertTrue(trip.body, trip.body.contains("src=\"$url\""))
        assertArrayEquals(png, repo.readAsset(url)!!.second)
    }

    @Test
    fun aBackupRestoresTheOldDataAndAnythingElseIsRefused() {
        val image = runBlocking { repo.persistEditorImage(png, "image/png", "test")!! }
        val kept = runBlocking { repo.createNote("Kept", "<p><img src=\"${image.url}\"></p>") }
        val backup = file("moji-backup.zip")
        assertEquals("备份已导出", act { writeBackup(Uri.fromFile(backup)) })
        // Assets sit in the backup under a folder named by the first two characters of the name
        // after asset/. For example, a name starting ab goes under assets/ab/.
        assertTrue(unzip(backup.readBytes()).keys.containsAll(listOf("moji.db", "assets/" + image.url.substringAfterLast("asset/").let { it.take(2) + "/" + it })))

        // Changes made after the backup, which the restore must undo.
        val added = runBlocking {
            repo.updateNote(kept.id, "Changed", "<p>new</p>", null, emptyList(), false)
            repo.createNote("Added", "<p>later</p>")
        }
        // Removing the asset folder shows that the restore brings image files back, not only
        // database rows.
        repo.assetRoot().deleteRecursively()
        assertNull(repo.readAsset(image.url))

        assertEquals("备份已恢复，请重新确认云端同步基线", act { restoreBackup(Uri.fromFile(backup)) })
        assertEquals("Kept", repo.contentItem(ContentKind.NOTE, kept.id)!!.title)
        // The note created after the backup is gone from both the repository and the view model
        // state.
        assertNull(repo.contentItem(ContentKind.NOTE, added.id))
        assertTrue(vm.state.value.content.none { it.id == added.id })
        assertArrayEquals(png, repo.readAsset(image.url)!!.second)
        // The data that the restore replaced is kept in a copy first.
        val copy = File(app.filesDir, "sync-backups").listFiles()!!.single()
        // The copy is a SQLite file that still holds the note added after the backup.
        SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT title FROM notes WHERE id = ?", arrayOf(added.id)).use { assertTrue(it.moveToFirst()); assertEquals("Added", it.getString(0)) }
        }

        // Not a zip, and a zip without the database (a markdown bundle): refused, data unchanged.
        val text = file("notes.txt").apply { writeText("plain text") }
        // A markdown bundle is a zip without moji.db, so it is refused just like plain text.
        val bundle = file("bundle.zip")
        assertEquals("已导出", act { exportBinary(repo.contentItem(ContentKind.NOTE, kept.id)!!, "markdown_bundle", Uri.fromFile(bundle)) })
        listOf(text, bundle).forEach { assertEquals("不是有效的墨集备份文件", act { restoreBackup(Uri.fromFile(it)) }) }
        assertNotNull(repo.contentItem(ContentKind.NOTE, kept.id))
        assertNotNull(repo.readAsset(image.url))
        // The refused restores add no copy, so only the copy from the successful restore remains.
        assertEquals(1, File(app.filesDir, "sync-backups").listFiles()!!.size)
    }
}
