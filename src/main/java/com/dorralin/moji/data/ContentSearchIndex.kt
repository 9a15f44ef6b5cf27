/*
 * Keeps a separate SQLite search index of clips and notes and answers ranked text queries against
 * it. synchronize compares stored fingerprints with the given items in one transaction, deleting
 * keys that are gone and rewriting changed items together with their character unigrams and
 * bigrams. search splits the query into terms and narrows candidate keys to those holding every
 * gram of each term, plus any document flagged as truncated. It then loads those rows and scores
 * each one with toRankedHit, which drops documents missing a term and builds a snippet. Sorting
 * and paging happen in memory.
 */
package com.dorralin.moji.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.MessageDigest
import java.util.Locale
import org.jsoup.Jsoup

/**
 * Limit on distinct grams stored per document; past it indexGrams reports truncation, and search
 * then keeps that document as a candidate for every term.
 */
private const val MAX_INDEX_GRAMS_PER_DOC = 30_000

/**
 * Counts non-overlapping occurrences of an already lowercased term, stopping at 300; e.g.
 * "Banana".countMatches("ana") finds index 1, resumes at 4 and returns 1.
 */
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
        index += term.length.coerceAtLeast(1)
        // The per-field score caps in toRankedHit are reached long before this limit, so stopping
        // early only bounds the work on long bodies.
        if (count >= 300) {
            return count
        }
    }
}

/**
 * Returns the whitespace-normalized text, or a window of maxLength characters starting a third of
 * maxLength before a term hit, with an ellipsis on each side that was cut, so the result can be up
 * to two characters longer than maxLength.
 */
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
    // Only the first occurrence of each term is tried as an anchor.
    val hits = terms.mapNotNull { term -> lower.indexOf(term).takeIf { it >= 0 } }
    if (hits.isEmpty()) {
        // No term occurs in this text (the match was in another field), so the opening characters
        // are shown instead.
        return normalized.take(maxLength).trimEnd() + '\u2026'
    }

    fun covered(point: Int): Int {
        val start = (point - maxLength / 3).coerceAtLeast(0)
        val end = (start + maxLength).coerceAtMost(normalized.length)
        val window = lower.substring(start, end)
        return terms.count { term -> window.contains(term) }
    }

    // The first hit whose window covers the most distinct terms wins.
    val anchor = hits.maxBy { covered(it) }
    var centered = (anchor - maxLength / 3).coerceAtLeast(0)
    var finish = (centered + maxLength).coerceAtMost(normalized.length)
    // Near the end the window is shifted back to keep its full width; e.g. with 400 characters and
    // an anchor at 380, it starts at 330 and ends at 400, then moves back to start at 250.
    if (finish - centered < maxLength) {
        centered = (finish - maxLength).coerceAtLeast(0)
    }

    val base = normalized.substring(centered, finish).trim()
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
 * Lowercases the query and splits it on whitespace, keeping at most 8 distinct terms of at most 80
 * characters each; e.g. "  Foo foo BAR " gives ["foo", "bar"].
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
    // Everything but letters and digits is dropped first, so bigrams also span spaces and
    // punctuation; e.g. "Hi, yo" gives h, i, y, o, hi, iy, yo.
    val normalized = value.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
    if (normalized.isEmpty()) {
        return emptyList<String>() to false
    }
    val out = LinkedHashSet<String>()
    normalized.forEach { out.add(it.toString()) }
    normalized.windowed(2).forEach(out::add)
    // Insertion order puts all unigrams ahead of the bigrams, so when the cap is hit it is bigrams
    // that get cut off.
    return out.take(MAX_INDEX_GRAMS_PER_DOC) to (out.size > MAX_INDEX_GRAMS_PER_DOC)
}

/**
 * Gives a term's distinct bigrams, or the lone character for a one-character term; e.g. "C++"
 * becomes ["c"] and "abab" becomes ["ab", "ba"].
 */
fun queryGrams(term: String): List<String> {
    val normalized = term.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
    if (normalized.isEmpty()) {
        return emptyList()
    }
    if (normalized.length == 1) {
        return listOf(normalized)
    }
    return normalized.windowed(2).distinct()
}

/**
 * Returns null unless every term is a substring of some field. Otherwise it scores the document
 * from an exact title match worth 700 plus per-field hit counts with caps. For example, one title
 * hit and three body hits score 100 + 24 = 124.
 */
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

    // The grams table can report documents whose bigrams occur apart from each other, so the real
    // substring test happens here.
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

    // Excerpt hits count only when the body has none, so the same text is not scored twice.
    val textHits = if (bodyHits > 0) bodyHits else excerptHits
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
            occurrences = (titleHits + textHits + tagHits + categoryHits + sourceHits + urlHits).coerceAtMost(999),
        ),
    )
}

/**
 * Key of the form "clip:<id>" or "note:<id>", shared by both index tables.
 */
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
    return digest.joinToString("") { "%02x".format(it) }
}

/**
 * Every kind other than CLIP is stored as "note", and toIndexedDocument maps the names back the
 * same way.
 */
internal fun ContentKind.storageName(): String =
    if (this == ContentKind.CLIP) "clip" else "note"

/**
 * Reads columns by position, so it must match the SELECT list in loadDocuments.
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

/**
 * The search index of active clips and notes. It lives in its own SQLite file beside the main
 * database and holds, per item, its searchable text and a fingerprint, plus the unigrams and
 * bigrams of that text (see indexGrams). It is a cache: synchronize rebuilds it from the items
 * the main database lists, touching only items whose fingerprint changed.
 */
class ContentSearchIndex(context: Context) {
    // Opens the index database, whose WITHOUT ROWID grams table has a (gram, key) primary key that
    // serves lookups by gram. The idx_grams_key index serves deletes by key.
    private val helper = object : SQLiteOpenHelper(context, INDEX_DATABASE_NAME, null, INDEX_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS documents (key TEXT PRIMARY KEY, kind TEXT NOT NULL, title TEXT NOT NULL, excerpt TEXT NOT NULL, body TEXT NOT NULL, tags TEXT NOT NULL, category TEXT NOT NULL, source TEXT NOT NULL, url TEXT NOT NULL, timestamp INTEGER NOT NULL, fingerprint TEXT NOT NULL, truncated INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("CREATE TABLE IF NOT EXISTS grams (gram TEXT NOT NULL, key TEXT NOT NULL, PRIMARY KEY (gram, key)) WITHOUT ROWID")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_grams_key ON grams(key)")
        }

        // The index can always be rebuilt, so an older layout is simply dropped.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS grams")
            db.execSQL("DROP TABLE IF EXISTS documents")
            onCreate(db)
        }
    }

    /**
     * Makes the index hold exactly the given items: unknown keys are removed, new or changed items
     * (by searchFingerprint) are written again with their grams, unchanged ones are left alone.
     */
    fun synchronize(items: List<ContentItem>) {
        val db = helper.writableDatabase
        val stored = HashMap<String, String>()
        // Fingerprints are read before the transaction starts, since this read only needs a
        // snapshot to compare against.
        db.rawQuery("SELECT key, fingerprint FROM documents", null).use { cursor ->
            while (cursor.moveToNext()) stored[cursor.getString(0)] = cursor.getString(1)
        }
        // If two items share a key, the later one wins.
        val wanted = items.associateBy { it.searchKey() }
        db.beginTransaction()
        try {
            // Removals and rewrites share one transaction, so a failure rolls them all back and
            // leaves the previous index intact.
            stored.keys.filterNot(wanted::containsKey).forEach { key -> removeDocument(db, key) }
            wanted.forEach { (key, item) ->
                val fingerprint = item.searchFingerprint()
                // A new key has no stored fingerprint, and null never equals a digest, so the item
                // is written.
                if (stored[key] != fingerprint) writeDocument(db, key, item, fingerprint)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Every term of the query must match (see toRankedHit). Hits are ordered by score, then newest
     * timestamp first; total counts all hits, the page holds at most limit of them from offset.
     */
    fun search(query: String, kind: ContentKind? = null, offset: Int = 0, limit: Int = 50): IndexedSearchPage {
        val terms = searchTerms(query)
        if (terms.isEmpty()) return IndexedSearchPage(emptyList(), 0)
        val db = helper.readableDatabase
        // Documents whose grams were cut off by the cap cannot be ruled out by the grams table.
        val truncated = db.rawQuery("SELECT key FROM documents WHERE truncated = 1", null).use { cursor ->
            buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
        // A null value means no term narrowed the candidates, and loadDocuments then reads every
        // document; e.g. a query of "!!" scans everything and toRankedHit does all the filtering.
        var candidates: Set<String>? = null
        for (term in terms) {
            val grams = queryGrams(term)
            // A term without letters or digits has no grams, so it cannot narrow the candidates.
            if (grams.isEmpty()) continue
            val placeholders = grams.joinToString(",") { "?" }
            // A key passes only if it holds every distinct gram of the term; e.g. "note" needs no,
            // ot and te, so COUNT(*) must equal 3. The count is bound as a string, hence the CAST.
            val matching = db.rawQuery(
                "SELECT key FROM grams WHERE gram IN ($placeholders) GROUP BY key HAVING COUNT(*) = CAST(? AS INTEGER)",
                (grams + grams.size.toString()).toTypedArray(),
            ).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } } + truncated
            candidates = candidates?.intersect(matching) ?: matching
        }
        val documents = loadDocuments(db, candidates, kind)
        val ranked = documents
            .mapNotNull { it.toRankedHit(terms, query.trim()) }
            .sortedWith(compareByDescending<RankedHit> { it.score }.thenByDescending { it.timestamp }.thenBy { it.key })
        // A negative offset or limit is treated as 0.
        val page = ranked.drop(offset.coerceAtLeast(0)).take(limit.coerceAtLeast(0))
        return IndexedSearchPage(page.map { IndexedSearchHit(it.key, it.match) }, ranked.size)
    }

    private fun loadDocuments(db: SQLiteDatabase, keys: Set<String>?, kind: ContentKind?): List<IndexedDocument> {
        val columns = "key, kind, title, excerpt, body, tags, category, source, url, timestamp"
        val kindFilter = if (kind == null) "" else " AND kind = ?"
        val kindArgs = if (kind == null) emptyList() else listOf(kind.storageName())
        fun read(where: String, args: List<String>): List<IndexedDocument> =
            db.rawQuery("SELECT $columns FROM documents WHERE $where$kindFilter", (args + kindArgs).toTypedArray()).use { cursor ->
                buildList { while (cursor.moveToNext()) add(cursor.toIndexedDocument()) }
            }
        // A null key set selects all documents, still filtered by kind.
        if (keys == null) return read("1 = 1", emptyList())
        // Keys are bound in chunks to stay under SQLite's limit on parameters per statement.
        return keys.chunked(900).flatMap { chunk -> read("key IN (${chunk.joinToString(",") { "?" }})", chunk) }
    }

    // Deletes gram rows before the document row; in synchronize both run inside its transaction.
    private fun removeDocument(db: SQLiteDatabase, key: String) {
        db.delete("grams", "key = ?", arrayOf(key))
        db.delete("documents", "key = ?", arrayOf(key))
    }

    private fun writeDocument(db: SQLiteDatabase, key: String, item: ContentItem, fingerprint: String) {
        // The HTML is reduced to its text, so matching, scoring and snippets never see markup.
        val body = Jsoup.parseBodyFragment(item.contentHtml).text()
        val tags = item.tags.joinToString(" ")
        val (grams, truncated) = indexGrams(
            listOf(item.title, item.excerpt, body, item.source.orEmpty(), item.category.orEmpty(), tags, item.url.orEmpty())
                .joinToString(" "),
        )
        // Clears the old row and all old grams first, so a changed item keeps none of its stale
        // grams.
        removeDocument(db, key)
        db.insert("documents", null, ContentValues().apply {
            put("key", key)
            put("kind", item.kind.storageName())
            put("title", item.title)
            put("excerpt", item.excerpt)
            put("body", body)
            put("tags", tags)
            put("category", item.category.orEmpty())
            put("source", item.source.orEmpty())
            put("url", item.url.orEmpty())
            put("timestamp", item.timestamp)
            put("fingerprint", fingerprint)
            put("truncated", if (truncated) 1 else 0)
        })
        // One compiled statement is reused for every gram; duplicates are ignored by the primary
        // key.
        db.compileStatement("INSERT OR IGNORE INTO grams (gram, key) VALUES (?, ?)").use { statement ->
            grams.forEach { gram ->
                statement.bindString(1, gram)
                statement.bindString(2, key)
                statement.executeInsert()
                statement.clearBindings()
            }
        }
    }

    private companion object {
        const val INDEX_DATABASE_NAME = "moji-search-index.sqlite"
        /**
         * Raising this makes onUpgrade drop both tables, and the next synchronize then writes
         * every item again because no fingerprints are left.
         */
        const val INDEX_VERSION = 1
    }
}
