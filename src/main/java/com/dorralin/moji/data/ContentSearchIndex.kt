package com.dorralin.moji.data

import android.database.Cursor
import java.security.MessageDigest
import java.util.Locale

private const val MAX_INDEX_GRAMS_PER_DOC = 30_000

private fun String.countMatches(term: String): Int {
    if (term.isBlank()) {
        return 0
    }
    val lower = lowercase(Locale.ROOT)
    var count = 0
    var index = 0
    while (true) {
        index = lower.indexOf(term, index)
        if (index < 0) {
            return count
        }
        count += 1
        // Matches do not overlap, so "aaaa" holds "aa" twice. The term must already be lowercase,
        // as searchTerms makes it.
        index += term.length.coerceAtLeast(1)
        if (count >= 300) {
            return count
        }
    }
}

private fun bestSnippet(
    text: String,
    terms: List<String>,
    maxLength: Int = 150,
): String {
    val normalized = text.normalizeWhitespace()
    if (normalized.length <= maxLength) {
        return normalized
    }
    val lower = normalized.lowercase(Locale.ROOT)
    val hits = terms.mapNotNull { term -> lower.indexOf(term).takeIf { it >= 0 } }
    if (hits.isEmpty()) {
        return normalized.take(maxLength).trimEnd() + '\u2026'
    }

    fun covered(point: Int): Int {
        // The window starts a third of its width before the point; with 150 that is 50 characters
        // of lead-in.
        val start = (point - maxLength / 3).coerceAtLeast(0)
        val end = (start + maxLength).coerceAtMost(normalized.length)
        val window = lower.substring(start, end)
        return terms.count { term -> window.contains(term) }
    }

    // The first hit whose window covers the most distinct terms wins.
    val anchor = hits.maxBy { covered(it) }
    var centered = (anchor - maxLength / 3).coerceAtLeast(0)
    var finish = (centered + maxLength).coerceAtMost(normalized.length)
    // Near the end, slide the window back so it stays full width.
    if (finish - centered < maxLength) {
        centered = (finish - maxLength).coerceAtLeast(0)
    }

    val base = normalized.substring(centered, finish).trim()
    // Ellipses sit outside the window, so the result can reach maxLength + 2 characters.
    return buildString {
        if (centered > 0) {
            append('\u2026')
        }
        append(base)
        if (finish < normalized.length) {
            append('\u2026')
        }
    }
}

/**
 * At most 8 distinct terms of up to 80 characters each; a blank query gives none.
 */
internal fun searchTerms(query: String): List<String> =
    query.trim().lowercase(Locale.ROOT)
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() }
        .distinct()
        .take(8)
        .map { it.take(80) }

// Single characters plus bigrams of the letters and digits; the flag tells whether the cap cut some off.
fun indexGrams(value: String): Pair<List<String>, Boolean> {
    val normalized = value.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
    if (normalized.isEmpty()) {
        return emptyList<String>() to false
    }
    val out = LinkedHashSet<String>()
    normalized.forEach { out.add(it.toString()) }
    normalized.windowed(2).forEach(out::add)
    // Unigrams were added first, so the cap drops bigrams before any single character. "Ab1" gives
    // a, b, 1, ab, b1.
    return out.take(MAX_INDEX_GRAMS_PER_DOC) to (out.size > MAX_INDEX_GRAMS_PER_DOC)
}

fun queryGrams(term: String): List<String> {
    val normalized = term.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
    if (normalized.isEmpty()) {
        return emptyList()
    }
    // A one-character term has no bigram, so it is matched against the stored unigrams; "abc"
    // gives ab, bc.
    if (normalized.length == 1) {
        return listOf(normalized)
    }
    return normalized.windowed(2).distinct()
}

internal fun IndexedDocument.toRankedHit(
    terms: List<String>,
    rawQuery: String,
): RankedHit? {
    val haystacks = listOf(
        title,
        excerpt,
        body,
        source,
        category,
        tags,
        url,
    ).map { it.lowercase(Locale.ROOT) }

    // Every term must occur in some field, so a multi-word query needs all its words; one missing
    // term drops the document.
    if (terms.any { term -> haystacks.none { it.contains(term) } }) {
        return null
    }

    val fields = linkedSetOf<SearchField>()
    val titleHits = terms.sumOf { title.countMatches(it) }
    val excerptHits = terms.sumOf { excerpt.countMatches(it) }
    val bodyHits = terms.sumOf { body.countMatches(it) }
    val tagHits = terms.sumOf { tags.countMatches(it) }
    val categoryHits = terms.sumOf { category.countMatches(it) }
    val sourceHits = terms.sumOf { source.countMatches(it) }
    val urlHits = terms.sumOf { url.countMatches(it) }

    if (titleHits > 0) fields += SearchField.TITLE
    if (bodyHits > 0 || excerptHits > 0) fields += SearchField.BODY
    if (tagHits > 0) fields += SearchField.TAG
    if (categoryHits > 0) fields += SearchField.CATEGORY
    if (sourceHits > 0) fields += SearchField.SOURCE
    if (urlHits > 0) fields += SearchField.URL

    // Body hits take priority over excerpt hits, so text repeated in both is not counted twice.
    val textHits = if (bodyHits > 0) bodyHits else excerptHits
    // An exact title match adds 700 and each field is capped, so the highest score is
    // 700+500+210+195+105+120+36 = 1866.
    val score = (if (title.equals(rawQuery, ignoreCase = true)) 700 else 0) +
        (titleHits * 100).coerceAtMost(500) +
        (tagHits * 70).coerceAtMost(210) +
        (categoryHits * 65).coerceAtMost(195) +
        (sourceHits * 35).coerceAtMost(105) +
        (textHits * 8).coerceAtMost(120) +
        (urlHits * 12).coerceAtMost(36)

    val snippetSource = when {
        bodyHits > 0 -> body
        excerpt.isNotBlank() -> excerpt
        else -> body
    }
    return RankedHit(
        key = key,
        timestamp = timestamp,
        score = score,
        match = SearchMatch(
            fields = fields.toList(),
            snippet = bestSnippet(snippetSource, terms),
            occurrenceCount = (titleHits + textHits + tagHits + categoryHits + sourceHits + urlHits).coerceAtMost(999),
        ),
    )
}

internal fun ContentItem.searchKey(): String = "${kind.storageName()}:$id"

internal fun ContentItem.searchFingerprint(): String {
    val joined = listOf(
        kind.storageName(),
        id,
        title,
        excerpt,
        contentHtml,
        source.orEmpty(),
        category.orEmpty(),
        tags.joinToString("\u0000"),
        url.orEmpty(),
        timestamp.toString(),
    ).joinToString("\u0001")
    val digest = MessageDigest.getInstance("SHA-256").digest(joined.toByteArray(Charsets.UTF_8))
    // Lowercase hex of the 32-byte digest, always 64 characters.
    return digest.joinToString("") { "%02x".format(it) }
}

internal fun ContentKind.storageName(): String =
    if (this == ContentKind.CLIP) "clip" else "note"

/**
 * Column indexes 0 to 9 must follow the selected column order; any kind other than "clip" reads as
 * NOTE.
 */
internal fun Cursor.toIndexedDocument(): IndexedDocument =
    IndexedDocument(
        key = getString(0),
        kind = if (getString(1) == "clip") ContentKind.CLIP else ContentKind.NOTE,
        title = getString(2),
        excerpt = getString(3),
        body = getString(4),
        tags = getString(5),
        category = getString(6),
        source = getString(7),
        url = getString(8),
        timestamp = getLong(9),
    )

internal fun String.normalizeWhitespace(): String =
    replace(Regex("\\s+"), " ").trim()
