package com.dorralin.moji.data

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Base64
import java.net.URLDecoder
import java.time.Instant
import java.util.Locale
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer
import org.json.JSONArray
import org.json.JSONTokener
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/**
 * Turns picked files or a picked folder into notes: Markdown, HTML and plain text become notes
 * (reading back the metadata that ExportService writes), images that a note references by a
 * relative path become its assets, and every other file gives a warning.
 */
object ImportService {
    private val MARKDOWN = setOf("md", "markdown")
    private val HTML = setOf("html", "htm")
    private val TEXT = setOf("txt")
    private val IMAGES = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "avif", "ico")
    private val DATA_IMAGE = Regex("^data:(image/[a-z0-9.+-]+);base64,(.*)$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    fun parseUris(context: Context, uris: List<Uri>): ImportSummary {
        val warnings = mutableListOf<String>()
        val files = uris.mapNotNull { uri ->
            val name = displayName(context, uri)
            val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            if (bytes == null) {
                warnings += "$name：无法读取"
                null
            } else {
                CollectedImportFile(name, extension(name), bytes)
            }
        }
        return parse(files, warnings)
    }

    /** Walks the tree that the system folder picker granted, with DocumentsContract queries. */
    fun parseTree(context: Context, treeUri: Uri): ImportSummary {
        val resolver = context.contentResolver
        val warnings = mutableListOf<String>()
        val files = mutableListOf<CollectedImportFile>()
        val columns = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        fun walk(documentId: String, folder: String) {
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId)
            resolver.query(children, columns, null as Bundle?, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getString(0) ?: continue
                    val name = cursor.getString(1) ?: continue
                    val path = if (folder.isEmpty()) name else "$folder/$name"
                    if (cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                        walk(id, path)
                        continue
                    }
                    val uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, id)
                    val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                    if (bytes == null) warnings += "$path：无法读取" else files += CollectedImportFile(path, extension(name), bytes)
                }
            } ?: run { warnings += "${folder.ifEmpty { "文件夹" }}：无法读取" }
        }
        walk(DocumentsContract.getTreeDocumentId(treeUri), "")
        return parse(files, warnings)
    }

    private fun parse(files: List<CollectedImportFile>, warnings: MutableList<String>): ImportSummary {
        val byPath = files.associateBy { it.path }
        val usedImages = mutableSetOf<String>()
        val documents = mutableListOf<NoteImportInput>()
        files.forEach { file ->
            val text = file.bytes.decodeToString().removePrefix("\uFEFF")
            val parsed = when (file.extension) {
                in MARKDOWN -> markdown(text)
                in HTML -> html(text)
                in TEXT -> ParsedDocument(null, plainText(text))
                else -> return@forEach
            }
            val folder = file.path.substringBeforeLast('/', "")
            val body = Jsoup.parseBodyFragment(parsed.html).apply { outputSettings().prettyPrint(false) }.body()
            val assets = mutableListOf<NoteImportAsset>()
            body.select("img[src]").forEach { image ->
                val src = image.attr("src").trim()
                val asset = DATA_IMAGE.matchEntire(src)?.let { match ->
                    runCatching { InlineImportAsset(match.groupValues[1].lowercase(Locale.ROOT), Base64.decode(match.groupValues[2], Base64.DEFAULT)) }
                        .getOrNull()
                        ?.let { inline -> NoteImportAsset(ContentAssetStore.sha256(inline.bytes), inline.bytes, inline.mime, file.path) }
                } ?: if (src.contains(':') || src.startsWith("//")) {
                    null
                } else {
                    val path = resolve(folder, src)
                    val image = path?.let(byPath::get)?.takeIf { it.extension in IMAGES }
                    if (image == null) {
                        warnings += "${file.path}：找不到图片 $src"
                        null
                    } else {
                        usedImages += image.path
                        NoteImportAsset(ContentAssetStore.sha256(image.bytes), image.bytes, ContentAssetStore.mimeForExtension(image.extension), image.path)
                    }
                }
                if (asset != null) {
                    // importNotes swaps this placeholder for the stored asset's URL.
                    image.removeAttr("src")
                    image.attr("data-moji-import-asset", asset.hash)
                    assets += asset
                }
            }
            documents += NoteImportInput(
                title = parsed.title?.takeIf { it.isNotBlank() } ?: file.path.substringAfterLast('/').substringBeforeLast('.'),
                body = body.html(),
                tags = parsed.tags,
                category = parsed.category,
                starred = parsed.starred,
                createdAt = parsed.createdAt,
                updatedAt = parsed.updatedAt,
                sourcePath = file.path,
                assets = assets,
            )
        }
        files.forEach { file ->
            when (file.extension) {
                in MARKDOWN, in HTML, in TEXT -> Unit
                in IMAGES -> if (file.path !in usedImages) warnings += "${file.path}：图片未被任何笔记引用，已跳过"
                else -> warnings += "${file.path}：不支持的文件类型，已跳过"
            }
        }
        return ImportSummary(documents, warnings)
    }

    private class ParsedDocument(
        val title: String?,
        val html: String,
        val tags: List<String> = emptyList(),
        val category: String? = null,
        val starred: Boolean = false,
        val createdAt: Long = 0,
        val updatedAt: Long = 0,
    )

    /** Front matter (as ExportService writes it) gives the metadata; a leading "# title" gives the title. */
    private fun markdown(text: String): ParsedDocument {
        var content = text.replace("\r\n", "\n")
        val meta = mutableMapOf<String, String>()
        if (content.startsWith("---\n")) {
            val end = content.indexOf("\n---", 4)
            if (end > 0) {
                content.substring(4, end).lines().forEach { line ->
                    val key = line.substringBefore(':', "").trim()
                    if (key.isNotEmpty()) meta[key.lowercase(Locale.ROOT)] = line.substringAfter(':').trim()
                }
                content = content.substring(end + 4).substringAfter('\n', "")
            }
        }
        var title = meta["title"]?.let(::scalar)
        val lines = content.trimStart('\n').lines()
        val heading = lines.firstOrNull()?.takeIf { it.startsWith("# ") }?.removePrefix("# ")?.trim()
        if (heading != null && (title == null || heading == title)) {
            title = heading
            content = lines.drop(1).joinToString("\n")
        }
        val html = HtmlRenderer.builder().build().render(Parser.builder().build().parse(content))
        return ParsedDocument(
            title = title,
            html = html,
            tags = meta["tags"]?.let(::list).orEmpty(),
            category = meta["category"]?.let(::scalar)?.takeIf { it.isNotBlank() },
            starred = meta["starred"]?.let(::scalar) == "true",
            createdAt = meta["created"]?.let(::scalar)?.let(::time) ?: 0,
            updatedAt = meta["updated"]?.let(::scalar)?.let(::time) ?: 0,
        )
    }

    /** The title comes from <title> or the first h1; ExportService's meta tags give the metadata. */
    private fun html(text: String): ParsedDocument {
        val document = Jsoup.parse(text).apply { outputSettings().prettyPrint(false) }
        fun meta(name: String): String? = document.selectFirst("meta[name=moji:$name]")?.attr("content")
        val exported = document.selectFirst("div.moji-body")
        val body: Element = exported ?: document.body()
        val title = document.title().takeIf { it.isNotBlank() } ?: body.selectFirst("h1")?.text()
        if (exported == null) body.selectFirst("h1")?.takeIf { it.text() == title }?.remove()
        return ParsedDocument(
            title = title,
            html = body.html(),
            tags = meta("tags")?.split(',')?.map(String::trim)?.filter(String::isNotEmpty).orEmpty(),
            category = meta("category")?.takeIf { it.isNotBlank() },
            starred = meta("starred") == "true",
            createdAt = meta("created")?.let(::time) ?: 0,
            updatedAt = meta("updated")?.let(::time) ?: 0,
        )
    }

    /** Blank lines separate paragraphs; single line breaks stay as <br>. */
    private fun plainText(text: String): String = text.replace("\r\n", "\n")
        .split(Regex("\n\\s*\n"))
        .map(String::trim)
        .filter(String::isNotEmpty)
        .joinToString("") { paragraph -> "<p>" + paragraph.lines().joinToString("<br>") { org.jsoup.nodes.Entities.escape(it) } + "</p>" }

    private fun scalar(value: String): String =
        if (value.startsWith("\"")) runCatching { JSONTokener(value).nextValue() as String }.getOrDefault(value.trim('"'))
        else value.trim('\'')

    private fun list(value: String): List<String> =
        if (value.startsWith("[")) runCatching { JSONArray(value).let { array -> (0 until array.length()).map(array::getString) } }
            .getOrElse { value.trim('[', ']').split(',').map { scalar(it.trim()) } }
            .filter(String::isNotBlank)
        else value.split(',').map { scalar(it.trim()) }.filter(String::isNotBlank)

    private fun time(value: String): Long? = runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()

    /** A path relative to the note's folder ("a.png", "./img/a.png", "../a.png"), without query or fragment. */
    private fun resolve(folder: String, src: String): String? {
        val path = runCatching { URLDecoder.decode(src.substringBefore('#').substringBefore('?').replace("+", "%2B"), "UTF-8") }.getOrNull() ?: return null
        val parts = if (folder.isEmpty()) mutableListOf() else folder.split('/').toMutableList()
        path.split('/').forEach { part ->
            when (part) {
                "", "." -> Unit
                ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.lastIndex)
                else -> parts += part
            }
        }
        return parts.joinToString("/")
    }

    private fun displayName(context: Context, uri: Uri): String {
        val queried = if (uri.scheme == "content") {
            runCatching {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            }.getOrNull()
        } else null
        return queried ?: uri.lastPathSegment?.substringAfterLast('/') ?: uri.toString()
    }

    private fun extension(name: String): String = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
}
