package com.dorralin.moji.data

import android.database.Cursor
import org.json.JSONArray
import org.jsoup.Jsoup

internal fun Cursor.string(name: String): String? {
    val index = getColumnIndex(name)
    // A missing column and SQL NULL both read as null, so rows from tables lacking a column still
    // map with defaults.
    return if (index < 0 || isNull(index)) null else getString(index)
}

internal fun Cursor.longOrNull(name: String): Long? {
    val index = getColumnIndex(name)
    return if (index < 0 || isNull(index)) null else getLong(index)
}

internal fun Cursor.toClip() = Clip(
    id = string("id").orEmpty(),
    url = string("url").orEmpty(),
    title = string("title").orEmpty(),
    author = string("author"),
    source = string("source"),
    content = string("content").orEmpty(),
    excerpt = string("excerpt"),
    cover = string("cover"),
    favicon = string("favicon"),
    canonicalUrl = string("canonicalUrl"),
    siteName = string("siteName"),
    language = string("language"),
    publishedAt = longOrNull("publishedAt"),
    captureReport = toCaptureReport(string("captureReport")),
    memo = string("memo"),
    savedAt = longOrNull("savedAt") ?: 0L,
    tags = string("tags").toTags(),
    category = string("category"),
    starred = (longOrNull("starred") ?: 0L) != 0L,
    ord = longOrNull("ord"),
    deletedAt = longOrNull("deletedAt"),
    updatedAt = longOrNull("updatedAt") ?: longOrNull("savedAt") ?: 0L
)

internal fun Cursor.toNote() = Note(
    id = string("id").orEmpty(),
    title = string("title").orEmpty(),
    body = string("body").orEmpty(),
    tags = string("tags").toTags(),
    category = string("category"),
    createdAt = longOrNull("createdAt") ?: 0L,
    updatedAt = longOrNull("updatedAt") ?: 0L,
    starred = (longOrNull("starred") ?: 0L) != 0L,
    ord = longOrNull("ord"),
    deletedAt = longOrNull("deletedAt")
)

internal fun Cursor.toQuickNote() = QuickNote(
    id = string("id").orEmpty(),
    content = string("content").orEmpty(),
    createdAt = longOrNull("createdAt") ?: 0L,
    updatedAt = longOrNull("updatedAt") ?: 0L,
    pinned = (longOrNull("pinned") ?: 0L) != 0L,
    deletedAt = longOrNull("deletedAt"),
    contentHtml = string("contentHtml")?.takeIf { it.isNotBlank() },
    tags = parseQuickNoteTags(string("tags"))
)

internal fun Cursor.toAnnotation() = AnnotationRecord(
    id = string("id").orEmpty(),
    clipId = string("clipId").orEmpty(),
    quote = string("quote").orEmpty(),
    note = string("note"),
    color = string("color") ?: "#f5e6a8",
    position = longOrNull("position")?.toInt(),
    createdAt = longOrNull("createdAt") ?: 0L
)

/**
 * Any kind other than "clip", including null, maps to NOTE. Summaries leave content empty and cap
 * the tag-stripped excerpt at 320 characters.
 */
internal fun Cursor.toContentSummary() = ContentItem(
    id = string("id").orEmpty(),
    kind = if (string("kind") == "clip") ContentKind.CLIP else ContentKind.NOTE,
    title = string("title").orEmpty(),
    excerpt = string("excerpt").orEmpty().htmlText().take(320),
    content = "",
    source = string("source"),
    tags = string("tags").toTags(),
    category = string("category"),
    timestamp = longOrNull("timestamp") ?: 0L,
    savedAt = longOrNull("createdAt") ?: longOrNull("timestamp") ?: 0L,
    updatedAt = longOrNull("updatedAt") ?: longOrNull("timestamp") ?: 0L,
    starred = (longOrNull("starred") ?: 0L) != 0L,
    ord = longOrNull("ord"),
    url = string("url"),
    degraded = toCaptureReport(string("captureReport")) == null,
    deletedAt = longOrNull("deletedAt"),
    author = string("author"),
    publishedAt = longOrNull("publishedAt")
)

internal fun Clip.toContentItem(annotations: List<AnnotationRecord>) = ContentItem(
    id = id,
    kind = ContentKind.CLIP,
    title = title,
    excerpt = preferredClipExcerpt(content, title, excerpt),
    content = content,
    source = source,
    tags = tags,
    category = category,
    timestamp = updatedAt,
    savedAt = savedAt,
    updatedAt = updatedAt,
    starred = starred,
    ord = ord,
    url = url,
    degraded = captureReport == null,
    memo = memo,
    annotations = annotations,
    deletedAt = deletedAt,
    author = author,
    publishedAt = publishedAt
)

internal fun Note.toContentItem() = ContentItem(
    id = id,
    kind = ContentKind.NOTE,
    title = title,
    excerpt = body.htmlText().take(180),
    content = body,
    source = null,
    tags = tags,
    category = category,
    timestamp = updatedAt,
    savedAt = createdAt,
    updatedAt = updatedAt,
    starred = starred,
    ord = ord,
    deletedAt = deletedAt
)

fun List<String>.toJson(): String = JSONArray(this).toString()

/**
 * A null string, malformed JSON or a non-array gives an empty list, and blank entries are dropped.
 */
fun String?.toTags(): List<String> =
    runCatching {
        val array = JSONArray(this ?: "[]")
        (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
    }.getOrDefault(emptyList())

// Strips tags and collapses whitespace.
private fun String.htmlText(): String =
    replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()

fun preferredClipExcerpt(
    content: String,
    title: String,
    storedExcerpt: String?,
    limit: Int = 180
): String {
    val document = Jsoup.parseBodyFragment(content)
    val normalizedTitle = title.replace(Regex("\\s+"), " ").trim()
    // Matches view / like / favourite / comment counter lines.
    val metadataLine = Regex("^(?:文章)?(?:浏览|阅读)[\\s\\d.,万kK+次]*.*(?:点赞|收藏|评论)")
    // Paragraphs inside figures, tables, code or nav are skipped, as are ones under 8 characters
    // or equal to the title.
    val text = document.body().select("p")
        .filter { paragraph -> paragraph.closest("figure,figcaption,table,pre,code,nav") == null }
        .map { it.text().replace(Regex("\\s+"), " ").trim() }
        .filter { it.length >= 8 && !it.equals(normalizedTitle, ignoreCase = true) }
        .filterNot(metadataLine::containsMatchIn)
        .joinToString(" ")
        .ifBlank {
            // This runs only when no paragraph qualified. Headings, lists, tables, code and
            // figures are removed from the local parse so the whole body text can be used instead.
            document.body().select("h1,h2,h3,h4,h5,h6,nav,ul,ol,table,pre,figure,figcaption").remove()
            document.body().text().replace(Regex("\\s+"), " ").trim()
        }
    // If no text can be extracted, the stored excerpt is used, or an empty string when there is
    // none.
    if (text.isBlank()) return storedExcerpt.orEmpty()
    if (text.length <= limit) return text
    // Taking limit + 1 characters lets a sentence mark sitting exactly at index limit still end
    // the excerpt.
    val search = text.take(limit + 1)
    val sentenceEnd = search.lastIndexOfAny(charArrayOf('。', '！', '？', '.', '!', '?'))
    // A sentence break counts only in the back 45% of the window. With limit 180 that means index
    // 99 or later. Otherwise a space at 126 or later is used, else a hard cut at 180, and both of
    // those add an ellipsis.
    if (sentenceEnd >= limit * 0.55) return search.take(sentenceEnd + 1).trim()
    val wordBoundary = search.lastIndexOf(' ')
    val end = if (wordBoundary >= limit * 0.7) wordBoundary else limit
    return search.take(end).trim() + "…"
}
