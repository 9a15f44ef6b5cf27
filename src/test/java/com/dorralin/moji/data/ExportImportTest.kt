package com.dorralin.moji.data

import android.app.Application
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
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
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

/** Export, import and backup through ExportService/ImportService and MojiRepository(context). */
@RunWith(RobolectricTestRunner::class)
class ExportImportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var repo: MojiRepository
    private val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT)

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        repo = MojiRepository(app)
    }

    private fun unzip(bytes: ByteArray): LinkedHashMap<String, ByteArray> = linkedMapOf<String, ByteArray>().apply {
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip -> while (true) { val e = zip.nextEntry ?: break; put(e.name, zip.readBytes()) } }
    }

    private fun wellFormed(xml: ByteArray) {
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(ByteArrayInputStream(xml))
    }

    @Test
    fun clipAndNoteWithAnImageExportToEveryFormat() = runBlocking {
        val image = repo.persistEditorImage(png, "image/png", "test")!!
        val body = "<p>Body <strong>text</strong></p><p><img src=\"${image.url}\"></p>"
        val note = repo.createNote("Note title", body)
        repo.database.insertClip(Clip(id = "clip-1", url = "https://example.com/article", title = "Clip title", content = body, savedAt = 1_700_000_000_000))
        val clip = repo.contentItem(ContentKind.CLIP, "clip-1")!!
        val base64 = Base64.encodeToString(png, Base64.NO_WRAP)
        for (item in listOf(note, clip)) {
            val source = if (item.kind == ContentKind.CLIP) "https://example.com/article" else null
            val texts = listOf(ExportService.html(item, repo::readAsset), ExportService.markdown(item, repo::readAsset))
            texts.forEach { text ->
                assertTrue(text, text.contains(item.title) && text.contains("text") && text.contains("data:image/png;base64,$base64"))
                assertEquals(source != null, text.contains("https://example.com/article"))
            }
            assertTrue(texts[1].contains("# ${item.title}\n") && texts[1].contains("**text**"))

            val bundle = unzip(ExportService.markdownBundle(item, repo::readAsset))
            val asset = "assets/" + image.url.substringAfterLast('/')
            assertArrayEquals(png, bundle[asset])
            assertTrue(bundle["${item.title}.md"]!!.decodeToString().contains("![]($asset)"))

            val docx = unzip(ExportService.docx(item, repo::readAsset))
            assertTrue(docx.keys.containsAll(listOf("[Content_Types].xml", "_rels/.rels", "word/document.xml", "word/_rels/document.xml.rels")))
            docx.filterKeys { it.endsWith("xml") || it.endsWith("rels") }.values.forEach(::wellFormed)
            val document = docx["word/document.xml"]!!.decodeToString()
            assertTrue(document.contains(item.title) && document.contains("text") && document.contains("r:embed=\"rIdImage1\""))
            assertEquals(source != null, document.contains("https://example.com/article"))
            assertArrayEquals(png, docx["word/media/image1.png"])

            val epubBytes = ExportService.epub(item, repo)
            val first = ZipInputStream(ByteArrayInputStream(epubBytes)).use { it.nextEntry!! }
            assertEquals("mimetype" to ZipEntry.STORED, first.name to first.method)
            val epub = unzip(epubBytes)
            assertEquals("application/epub+zip", epub["mimetype"]!!.decodeToString())
            listOf("META-INF/container.xml", "OEBPS/content.opf", "OEBPS/nav.xhtml", "OEBPS/content.xhtml").forEach { wellFormed(epub[it]!!) }
            val chapter = epub["OEBPS/content.xhtml"]!!.decodeToString()
            assertTrue(chapter.contains(item.title) && chapter.contains("text") && chapter.contains("images/${image.url.substringAfterLast('/')}"))
            assertEquals(source != null, chapter.contains("https://example.com/article"))
            assertArrayEquals(png, epub["OEBPS/images/${image.url.substringAfterLast('/')}"])
        }
    }

    @Test
    fun markdownFilesAndAFolderWithAnImageBecomeNotes() = runBlocking {
        val dir = File(app.cacheDir, "picked").apply { deleteRecursively(); mkdirs() }
        val first = File(dir, "first.md").apply { writeText("---\ntitle: \"First\"\ntags: [\"a\", \"b\"]\nstarred: \"true\"\n---\n\n# First\n\nHello *world*\n") }
        val second = File(dir, "second.md").apply { writeText("Plain **markdown**\n") }
        val other = File(dir, "slides.pdf").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val picked = ImportService.parseUris(app, listOf(first, second, other).map(Uri::fromFile))
        assertEquals(listOf("First", "second"), picked.documents.map { it.title })
        assertEquals(listOf("a", "b"), picked.documents[0].tags)
        assertTrue(picked.documents[0].starred && picked.documents[0].body.contains("<em>world</em>"))
        assertEquals(listOf("slides.pdf：不支持的文件类型，已跳过"), picked.warnings)

        val tree = File(app.cacheDir, "tree").apply { deleteRecursively(); mkdirs() }
        File(tree, "notes").mkdirs()
        File(tree, "notes/trip.md").writeText("# Trip\n\nSee ![photo](photo.png) and ![lost](gone.png)\n")
        File(tree, "notes/photo.png").writeBytes(png)
        File(tree, "readme.txt").writeText("line one\nline two")
        TreeProvider.root = tree
        Robolectric.buildContentProvider(TreeProvider::class.java).create(ProviderInfo().apply {
            authority = TreeProvider.AUTHORITY; exported = true; grantUriPermissions = true; readPermission = android.Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission
        })
        val parsed = ImportService.parseTree(app, DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, "root"))
        assertEquals(listOf("Trip", "readme"), parsed.documents.map { it.title }.sorted())
        assertEquals(listOf("notes/trip.md：找不到图片 gone.png"), parsed.warnings)
        val trip = parsed.documents.single { it.title == "Trip" }
        assertEquals(listOf("notes/photo.png"), trip.assets.map { it.sourcePath })

        assertEquals(2, repo.importNotes(parsed.documents))
        val stored = repo.database.listNotes().single { it.title == "Trip" }
        val url = ContentAssetStore.assetUrl(ContentAssetStore.sha256(png), "png")
        assertTrue(stored.body, stored.body.contains("src=\"$url\""))
        assertArrayEquals(png, repo.readAsset(url)!!.second)
    }

    @Test
    fun aBackupRestoresTheOldDataAndAnythingElseIsRefused() = runBlocking {
        val image = repo.persistEditorImage(png, "image/png", "test")!!
        val kept = repo.createNote("Kept", "<p><img src=\"${image.url}\"></p>")
        val backup = ExportService.backupBytes(repo)
        assertTrue(unzip(backup).keys.containsAll(listOf("moji.db", "assets/" + image.url.substringAfterLast("asset/").let { it.take(2) + "/" + it })))

        repo.updateNote(kept.id, "Changed", "<p>new</p>", null, emptyList(), false)
        val added = repo.createNote("Added", "<p>later</p>")
        repo.assetRoot().deleteRecursively()
        assertNull(repo.readAsset(image.url))

        ExportService.restoreBytes(repo, backup)
        repo.prepareAfterManualRestore()
        assertEquals("Kept", repo.contentItem(ContentKind.NOTE, kept.id)!!.title)
        assertNull(repo.contentItem(ContentKind.NOTE, added.id))
        assertArrayEquals(png, repo.readAsset(image.url)!!.second)

        // Not a zip, and a zip without the database: refused, data unchanged.
        val noDatabase = ExportService.markdownBundle(repo.contentItem(ContentKind.NOTE, kept.id)!!, repo::readAsset)
        listOf("plain text".toByteArray(), noDatabase).forEach { bytes ->
            assertThrows(IllegalArgumentException::class.java) { ExportService.restoreBytes(repo, bytes) }
        }
        assertNotNull(repo.contentItem(ContentKind.NOTE, kept.id))
        assertNotNull(repo.readAsset(image.url))
    }

    /** A folder tree served the way the system folder picker serves one (documents under a tree Uri). */
    class TreeProvider : DocumentsProvider() {
        companion object {
            const val AUTHORITY = "com.dorralin.moji.test.tree"
            lateinit var root: File
        }

        private fun file(id: String) = if (id == "root") root else File(root, id.removePrefix("root/"))
        private fun id(file: File) = "root/" + file.relativeTo(root).invariantSeparatorsPath
        private val columns = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE)
        private fun MatrixCursor.add(file: File) = addRow(arrayOf(id(file), file.name, if (file.isDirectory) DocumentsContract.Document.MIME_TYPE_DIR else "application/octet-stream"))

        override fun onCreate() = true
        override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))
        override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor = MatrixCursor(columns).apply { add(file(documentId)) }
        override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
            MatrixCursor(columns).apply { file(parentDocumentId).listFiles()!!.sortedBy { it.name }.forEach { add(it) } }
        override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")
        override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.MODE_READ_ONLY)
    }
}
