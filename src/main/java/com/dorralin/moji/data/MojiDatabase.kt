/*
 * Stores clips, notes, quick notes, annotations, the category and tag registries, asset records
 * and the sync tables in one SQLite file, and reads them back as model objects. MojiDatabase runs
 * an idempotent schema pass every time the helper opens a connection. It then serves paged and
 * filtered queries, whose WHERE fragments and argument lists are built side by side. It also
 * performs bulk edits such as rename, tag delete and empty trash, which run in one transaction and
 * return the rows they rewrote. Whole-file import and export close the helper, work on the file on
 * disk and reopen it, which reruns the schema pass. The Cursor mappers at the end turn rows into
 * models and tolerate absent or null columns, and preferredClipExcerpt derives a plain-text
 * preview from clip HTML.
 */
package com.dorralin.moji.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import org.json.JSONArray
import org.jsoup.Jsoup

/**
 * Clips and notes are soft-deleted through a deletedAt time. Listing and counting methods default
 * to rows where deletedAt is NULL, and the trash methods select the opposite.
 */
class MojiDatabase(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    /**
     * SQLiteOpenHelper already wraps onCreate and onUpgrade in its own transaction, so
     * ensureSchema joins that transaction instead of owning one.
     */
    override fun onCreate(db: SQLiteDatabase) = ensureSchema(db)

    /**
     * There are no per-version steps. A higher DATABASE_VERSION just reruns the same idempotent
     * pass, so every file converges on the same table shapes.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = ensureSchema(db)

    /**
     * Running the pass on every open means a file swapped in by replaceFromBytes is patched before
     * any query reads it.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        ensureSchema(db)
    }

    /**
     * Every step here can be repeated: CREATE IF NOT EXISTS, column checks, updates that only
     * match rows needing them, and INSERT OR IGNORE. The order matters, because the data updates
     * and the two updatedAt indexes read columns that ensureColumn may have just added.
     */
    private fun ensureSchema(db: SQLiteDatabase) {
        // onOpen is not inside a transaction, so there this method begins and ends one itself.
        // When it is nested inside the helper's transaction, it must neither commit nor end that
        // transaction.
        val ownsTransaction = !db.inTransaction()
        if (ownsTransaction) db.beginTransaction()
        try {
            // Creates absent tables and indexes but never alters a table that already exists. The
            // column checks and the asset_upload_state rebuild below exist for that reason.
            SCHEMA_STATEMENTS.forEach { db.execSQL(it) }
            ensureColumn(db, "clips", "url", "TEXT")
            ensureColumn(db, "clips", "title", "TEXT")
            ensureColumn(db, "clips", "author", "TEXT")
            ensureColumn(db, "clips", "source", "TEXT")
            ensureColumn(db, "clips", "content", "TEXT")
            ensureColumn(db, "clips", "excerpt", "TEXT")
            ensureColumn(db, "clips", "cover", "TEXT")
            ensureColumn(db, "clips", "savedAt", "INTEGER")
            ensureColumn(db, "clips", "updatedAt", "INTEGER")
            ensureColumn(db, "clips", "tags", "TEXT")
            ensureColumn(db, "clips", "favicon", "TEXT")
            ensureColumn(db, "clips", "canonicalUrl", "TEXT")
            ensureColumn(db, "clips", "siteName", "TEXT")
            ensureColumn(db, "clips", "language", "TEXT")
            ensureColumn(db, "clips", "publishedAt", "INTEGER")
            ensureColumn(db, "clips", "captureReport", "TEXT")
            ensureColumn(db, "clips", "status", "TEXT")
            ensureColumn(db, "clips", "starred", "INTEGER DEFAULT 0")
            ensureColumn(db, "clips", "ord", "INTEGER")
            ensureColumn(db, "clips", "category", "TEXT")
            ensureColumn(db, "clips", "deletedAt", "INTEGER")
            ensureColumn(db, "notes", "title", "TEXT")
            ensureColumn(db, "notes", "body", "TEXT")
            ensureColumn(db, "notes", "notebook", "TEXT")
            ensureColumn(db, "notes", "tags", "TEXT")
            ensureColumn(db, "notes", "createdAt", "INTEGER")
            ensureColumn(db, "notes", "updatedAt", "INTEGER")
            ensureColumn(db, "notes", "ord", "INTEGER")
            ensureColumn(db, "notes", "category", "TEXT")
            ensureColumn(db, "notes", "deletedAt", "INTEGER")
            ensureColumn(db, "annotations", "quote", "TEXT")
            ensureColumn(db, "annotations", "note", "TEXT")
            ensureColumn(db, "annotations", "color", "TEXT")
            ensureColumn(db, "annotations", "createdAt", "INTEGER")
            // SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given, so these
            // definitions carry one. Existing rows take that default; for example, tags becomes
            // '[]'.
            ensureColumn(db, "quick_notes", "content", "TEXT NOT NULL DEFAULT ''")
            ensureColumn(db, "quick_notes", "contentHtml", "TEXT")
            ensureColumn(db, "quick_notes", "tags", "TEXT NOT NULL DEFAULT '[]'")
            ensureColumn(db, "quick_notes", "createdAt", "INTEGER NOT NULL DEFAULT 0")
            ensureColumn(db, "quick_notes", "updatedAt", "INTEGER NOT NULL DEFAULT 0")
            ensureColumn(db, "quick_notes", "pinned", "INTEGER DEFAULT 0")
            ensureColumn(db, "quick_notes", "deletedAt", "INTEGER")
            // Existing sync rows without this column receive an empty JSON object as their version
            // vector.
            ensureColumn(db, "sync_object_state", "versionVector", "TEXT NOT NULL DEFAULT '{}'")
            ensureColumn(db, "sync_changes", "versionVector", "TEXT NOT NULL DEFAULT '{}'")
            // Runs only after every ensureColumn call, because the statements read columns such as
            // notebook, category and updatedAt.
            migrateKnownLegacyData(db)
            // These indexes are created here, not in SCHEMA_STATEMENTS, because they need
            // updatedAt, which a clips table created without it gains only from ensureColumn
            // above.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_clips_active_updated_at ON clips(deletedAt, updatedAt DESC)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_clips_active_category_updated_at ON clips(deletedAt, category, updatedAt DESC)")
            // Runs after the table list, since CREATE TABLE IF NOT EXISTS left any existing
            // asset_upload_state in its earlier shape.
            migrateAssetUploadState(db)
            // INSERT OR IGNORE keeps the first row for each id. appliedAt therefore records the
            // first open that reached this step, and later opens change nothing.
            db.execSQL(
                "INSERT OR IGNORE INTO schema_migrations (id,appliedAt,appVersion,checksum) VALUES (?,?,?,NULL)",
                arrayOf(ALIGNMENT_MIGRATION_ID, System.currentTimeMillis(), "0.3.3"),
            )
            db.execSQL(
                "INSERT OR IGNORE INTO schema_migrations (id,appliedAt,appVersion,checksum) VALUES (?,?,?,NULL)",
                arrayOf(RETRY_QUARANTINE_MIGRATION_ID, System.currentTimeMillis(), "0.4.2"),
            )
            // Only the owner commits. If any step throws, setTransactionSuccessful is skipped, and
            // endTransaction in the finally block rolls every step back.
            if (ownsTransaction) db.setTransactionSuccessful()
        } finally {
            if (ownsTransaction) db.endTransaction()
        }
    }

    /**
     * Normalises rows on each open. Apart from the status reset, each statement matches only rows
     * that still need the change, so repeated runs alter nothing further.
     */
    private fun migrateKnownLegacyData(db: SQLiteDatabase) {
        // Any status value is cleared on every open. insertClip never writes status either, so
        // nothing can depend on it persisting.
        db.execSQL("UPDATE clips SET status = NULL WHERE status IS NOT NULL")
        // A clip whose updatedAt is NULL or not positive takes savedAt. For example, savedAt 1700
        // with updatedAt 0 becomes updatedAt 1700, so updatedAt sorts never see a zero for those
        // rows.
        db.execSQL("UPDATE clips SET updatedAt = savedAt WHERE updatedAt IS NULL OR updatedAt <= 0")
        db.execSQL("UPDATE quick_notes SET tags = '[]' WHERE tags IS NULL")
        // A blank or NULL category is filled from a non-blank notebook. insertNote always writes
        // notebook as '', so notes saved through this class never take this path again.
        db.execSQL("UPDATE notes SET category = notebook WHERE (category IS NULL OR TRIM(category) = '') AND notebook IS NOT NULL AND TRIM(notebook) <> ''")
        db.execSQL("UPDATE annotations SET quote = '' WHERE quote IS NULL")
        db.execSQL("UPDATE annotations SET color = '#f5e6a8' WHERE color IS NULL OR TRIM(color) = ''")
        // Drops annotations with a blank id or clipId, and those whose clip row no longer exists.
        // After this, no annotation points at an absent clip.
        db.execSQL("DELETE FROM annotations WHERE id IS NULL OR TRIM(id) = '' OR clipId IS NULL OR TRIM(clipId) = '' OR NOT EXISTS (SELECT 1 FROM clips WHERE clips.id = annotations.clipId)")
        val now = System.currentTimeMillis()
        // Registers every trimmed category used by clips and notes, trashed rows included since
        // there is no deletedAt filter. OR IGNORE leaves existing registry rows and their
        // createdAt alone.
        db.execSQL("INSERT OR IGNORE INTO categories (name,createdAt) SELECT DISTINCT TRIM(category),? FROM clips WHERE category IS NOT NULL AND TRIM(category) <> ''", arrayOf(now))
        db.execSQL("INSERT OR IGNORE INTO categories (name,createdAt) SELECT DISTINCT TRIM(category),? FROM notes WHERE category IS NOT NULL AND TRIM(category) <> ''", arrayOf(now))
    }

    /**
     * table, column and definition are spliced into the SQL text, so they must be fixed
     * identifiers, as every call above passes.
     */
    private fun ensureColumn(db: SQLiteDatabase, table: String, column: String, definition: String) {
        val exists = db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(cursor.getColumnIndexOrThrow("name")) else null }.any { it == column }
        }
        if (!exists) db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
    }

    /**
     * Rebuilds asset_upload_state into the (remoteTarget, hash) keyed shape when the existing
     * table lacks remoteTarget.
     */
    private fun migrateAssetUploadState(db: SQLiteDatabase) {
        val columns = db.rawQuery("PRAGMA table_info(asset_upload_state)", null).use { cursor ->
            buildSet { while (cursor.moveToNext()) cursor.getString(cursor.getColumnIndexOrThrow("name"))?.let(::add) }
        }
        // Once the table has remoteTarget the method returns at once, so the rebuild happens a
        // single time per file.
        if ("remoteTarget" in columns) return
        db.execSQL("DROP TABLE IF EXISTS asset_upload_state_legacy")
        // The old table is renamed aside, the new one created, and the renamed copy dropped. No
        // rows are copied across, so no asset has a recorded upload for any remote target
        // afterwards.
        db.execSQL("ALTER TABLE asset_upload_state RENAME TO asset_upload_state_legacy")
        db.execSQL("CREATE TABLE asset_upload_state (remoteTarget TEXT NOT NULL, hash TEXT NOT NULL, uploadedAt INTEGER NOT NULL, PRIMARY KEY (remoteTarget, hash))")
        db.execSQL("DROP TABLE asset_upload_state_legacy")
    }

    /**
     * Returns every column. Rows are ordered by newest updatedAt, with savedAt breaking ties.
     */
    fun listClips(includeDeleted: Boolean = false): List<Clip> = readableDatabase.query("clips", null, if (includeDeleted) null else "deletedAt IS NULL", null, null, null, "updatedAt DESC, savedAt DESC").use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toClip()) } }
    fun listNotes(includeDeleted: Boolean = false): List<Note> = readableDatabase.query("notes", null, if (includeDeleted) null else "deletedAt IS NULL", null, null, null, "updatedAt DESC").use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toNote()) } }

    /**
     * Merges registry names with categories in use on live clips and notes. Names are trimmed and
     * blanks dropped in Kotlin after the query.
     */
    fun contentCategories(): List<String> {
        val result = mutableListOf<String>()
        // UNION removes exact duplicates across the three SELECTs. The ORDER BY applies to the
        // combined result and uses the first SELECT's column name.
        readableDatabase.rawQuery(
            "SELECT name FROM categories WHERE TRIM(name) <> '' UNION " +
                "SELECT category FROM clips WHERE deletedAt IS NULL AND category IS NOT NULL AND TRIM(category) <> '' UNION " +
                "SELECT category FROM notes WHERE deletedAt IS NULL AND category IS NOT NULL AND TRIM(category) <> '' " +
                "ORDER BY name COLLATE NOCASE ASC",
            null,
        ).use { cursor -> while (cursor.moveToNext()) cursor.getString(0)?.trim()?.takeIf(String::isNotBlank)?.let(result::add) }
        return result
    }

    /**
     * Uses a case-insensitive set, and registry names are added first. If 'Kotlin' is registered
     * and a clip uses 'kotlin', the result holds only 'Kotlin', because TreeSet keeps the element
     * already present.
     */
    fun contentTags(): List<String> {
        val result = sortedSetOf<String>(String.CASE_INSENSITIVE_ORDER)
        readableDatabase.rawQuery("SELECT name FROM tags WHERE TRIM(name) <> ''", null).use { cursor ->
            while (cursor.moveToNext()) cursor.getString(0)?.trim()?.takeIf(String::isNotBlank)?.let(result::add)
        }
        // Only live rows contribute; tags used only by trashed clips or notes are left out.
        collectContentTags(result, "clips")
        collectContentTags(result, "notes")
        return result.toList()
    }

    /**
     * Reads the JSON tags column of one table. A row whose JSON fails to parse contributes
     * nothing, because toTags then returns an empty list.
     */
    private fun collectContentTags(result: MutableSet<String>, table: String) {
        readableDatabase.query(table, arrayOf("tags"), "deletedAt IS NULL", null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) cursor.getString(0)?.toTags()?.forEach { tag -> tag.trim().takeIf(String::isNotBlank)?.let(result::add) }
        }
    }

    /**
     * Returns 0 for an empty cursor. where is spliced into the SQL, so callers pass fixed
     * fragments and put values in args.
     */
    private fun countWhere(table: String, where: String, args: Array<String>? = null): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM $table WHERE $where", args).use { cursor ->
        if (cursor.moveToFirst()) cursor.getInt(0) else 0
    }

    /**
     * Each figure comes from a separate COUNT query. Category entries follow contentCategories'
     * name order, because they are stored in a LinkedHashMap.
     */
    fun contentCollectionCounts(): ContentCollectionCounts {
        val clipCount = countWhere("clips", "deletedAt IS NULL")
        val noteCount = countWhere("notes", "deletedAt IS NULL")
        val uncategorizedClips = countWhere("clips", "deletedAt IS NULL AND (category IS NULL OR TRIM(category) = '')")
        val uncategorizedNotes = countWhere("notes", "deletedAt IS NULL AND (category IS NULL OR TRIM(category) = '')")
        val categorizedClips = countWhere("clips", "deletedAt IS NULL AND category IS NOT NULL AND TRIM(category) <> ''")
        val categorizedNotes = countWhere("notes", "deletedAt IS NULL AND category IS NOT NULL AND TRIM(category) <> ''")
        val activeCount = clipCount + noteCount
        val uncategorizedCount = uncategorizedClips + uncategorizedNotes
        // starred = 1 matches how insertClip and insertNote store true.
        val starredCount = countWhere("clips", "deletedAt IS NULL AND starred = 1") + countWhere("notes", "deletedAt IS NULL AND starred = 1")
        val trashCount = countWhere("clips", "deletedAt IS NOT NULL") + countWhere("notes", "deletedAt IS NOT NULL")
        val categoryCounts = linkedMapOf<String, Int>()
        // category = ? is an exact match, and each category costs two COUNT queries.
        contentCategories().forEach { category ->
            categoryCounts[category] = countWhere("clips", "deletedAt IS NULL AND category = ?", arrayOf(category)) + countWhere("notes", "deletedAt IS NULL AND category = ?", arrayOf(category))
        }
        // Tag names that differ only in case fall into one entry of this sorted map, and their counts add up.
        val tagCounts = sortedMapOf<String, Int>(String.CASE_INSENSITIVE_ORDER)
        // Registry tags are seeded with 0, so a registered tag that no live row uses still appears
        // in the result.
        readableDatabase.rawQuery("SELECT name FROM tags WHERE TRIM(name) <> ''", null).use { cursor -> while (cursor.moveToNext()) cursor.getString(0)?.trim()?.takeIf(String::isNotBlank)?.let { tagCounts[it] = 0 } }
        collectTagCounts("deletedAt IS NULL", tagCounts, "clips")
        collectTagCounts("deletedAt IS NULL", tagCounts, "notes")
        return ContentCollectionCounts(activeCount, uncategorizedCount, starredCount, trashCount, clipCount, categorizedClips, uncategorizedClips, noteCount, categorizedNotes, uncategorizedNotes, categoryCounts, tagCounts)
    }

    /**
     * distinct() counts a tag once per row. For example, a clip tagged ["a","a","b"] adds 1 to a
     * and 1 to b.
     */
    private fun collectTagCounts(where: String, result: MutableMap<String, Int>, table: String) {
        readableDatabase.query(table, arrayOf("tags"), where, null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) cursor.getString(0)?.toTags()?.distinct()?.forEach { tag -> tag.trim().takeIf(String::isNotBlank)?.let { result[it] = (result[it] ?: 0) + 1 } }
        }
    }

    /**
     * Pinned quick notes come first, then newest updatedAt.
     */
    fun listQuickNotes(includeDeleted: Boolean = false): List<QuickNote> = readableDatabase.query("quick_notes", null, if (includeDeleted) null else "deletedAt IS NULL", null, null, null, "pinned DESC, updatedAt DESC").use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toQuickNote()) } }

    /**
     * Returns names only, in the same order and under the same limit as quickNoteTagCounts.
     */
    fun quickNoteTagCloud(limit: Int? = null): List<String> = quickNoteTagCounts(limit).map { it.first }

    /**
     * Counts tags over live quick notes as parsed by parseQuickNoteTags. Entries are ordered by
     * TagCountDescending wrapped in TagNameTiebreak, and the list is truncated to limit when one
     * is given.
     */
    fun quickNoteTagCounts(limit: Int? = null): List<Pair<String, Int>> {
        // limit must be null or between 1 and 200; any other value throws
        // IllegalArgumentException.
        require(limit == null || limit in 1..200)
        val counts = HashMap<String, Int>()
        readableDatabase.query("quick_notes", arrayOf("tags"), "deletedAt IS NULL", null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) parseQuickNoteTags(cursor.getString(0)).forEach { tag -> counts[tag] = (counts[tag] ?: 0) + 1 }
        }
        val sorted = counts.entries.sortedWith(TagNameTiebreak(TagCountDescending<String, Int>())).map { it.key to it.value }
        return limit?.let { sorted.take(it) } ?: sorted
    }

    fun quickNotePage(
        query: String,
        offset: Int,
        limit: Int,
        sort: ContentSort = ContentSort.RECENT,
        tags: List<String> = emptyList(),
    ): QuickNotePage {
        require(offset >= 0 && limit in 1..200)
        // Splits the query on whitespace, and every word must appear in content. For example, "red
        // fox" yields two LIKE conditions joined by AND, with args %red% and %fox%.
        val terms = query.trim().split(Regex("\\s+")).filter(String::isNotBlank)
        val conditions = mutableListOf("deletedAt IS NULL")
        val args = mutableListOf<String>()
        terms.forEach { conditions += "content LIKE ?"; args += "%$it%" }
        tags.forEach { tag ->
            conditions += "tags LIKE ?"
            // JSONArray(listOf(tag)).toString() gives ["tag"], and trimming the brackets leaves
            // the quoted, JSON-escaped element. For tag ab the pattern is %"ab"%, which matches
            // the whole element ab but not abc. With several tags, all must be present.
            args += "%" + JSONArray(listOf(tag)).toString().trim('[', ']') + "%"
        }
        val where = conditions.joinToString(" AND ")
        // The total uses the same WHERE clause and arguments as the page query, so hasMore
        // compares like with like.
        val total = readableDatabase.rawQuery("SELECT COUNT(*) FROM quick_notes WHERE $where", args.toTypedArray()).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
        // RECENT and every sort without its own branch order by createdAt. Pinned notes stay on
        // top under every sort.
        val sortSql = when (sort) {
            ContentSort.OLDEST -> "pinned DESC, createdAt ASC, updatedAt ASC"
            ContentSort.UPDATED -> "pinned DESC, updatedAt DESC, createdAt DESC"
            else -> "pinned DESC, createdAt DESC, updatedAt DESC"
        }
        // The limit string offset,limit becomes SQLite's LIMIT offset,count form. For example,
        // offset 40 with limit 20 returns rows 41 to 60.
        val items = readableDatabase.query("quick_notes", null, where, args.toTypedArray(), null, null, sortSql, "$offset,$limit").use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.toQuickNote()) }
        }
        // For example, offset 40, 20 items and total 75 gives 60 < 75, so more pages remain.
        return QuickNotePage(items, total, offset + items.size < total)
    }

    /**
     * With kind null, clips and notes are merged in one UNION ALL, so sorting and paging happen in
     * SQL across both tables. For category, null means no filter, blank means uncategorised only,
     * and any other value is an exact match.
     */
    fun contentPage(
        kind: ContentKind?,
        offset: Int,
        limit: Int,
        category: String? = null,
        tag: String? = null,
        starredOnly: Boolean = false,
        sort: ContentSort = ContentSort.RECENT,
        trashOnly: Boolean = false,
        groupedOnly: Boolean = false,
    ): ContentPage {
        require(offset >= 0) { "offset must not be negative" }
        require(limit in 1..200) { "limit must be between 1 and 200" }
        // trashOnly swaps the base condition, and every filter below then applies to trashed rows.
        val conditions = mutableListOf(if (trashOnly) "deletedAt IS NOT NULL" else "deletedAt IS NULL")
        val filterArgs = mutableListOf<String>()
        category?.let { selected -> if (selected.isBlank()) conditions += "(category IS NULL OR TRIM(category) = '')" else { conditions += "category = ?"; filterArgs += selected } }
        // Matches the quoted JSON element. % and _ are escaped for the ESCAPE '\' clause, so tag
        // a_b becomes %"a\_b"% and its underscore is literal.
        tag?.let { selectedTag -> conditions += "tags LIKE ? ESCAPE '\\'"; filterArgs += "%\"${selectedTag.replace("%", "\\%").replace("_", "\\_")}\"%" }
        if (starredOnly) conditions += "starred = 1"
        // Ignored when a category is given, since that filter already decides whether rows are
        // grouped.
        if (groupedOnly && category == null) conditions += "(category IS NOT NULL AND TRIM(category) <> '')"
        val where = conditions.joinToString(" AND ")
        // Each branch pairs its SQL with args in placeholder order: filter args once per WHERE,
        // then LIMIT, then OFFSET.
        val (sql, args) = when (kind) {
            // Both SELECTs expose the same aliases, so the outer ORDER BY can use orderBy's names.
            // Clips map savedAt to createdAt. Notes cut body to 1200 characters and fill clip-only
            // columns with NULL. where appears twice here, which is why filterArgs is listed
            // twice.
            null -> """
                SELECT * FROM (
                  SELECT id, 'clip' AS kind, title, COALESCE(excerpt, '') AS excerpt, source,
                    tags, category, updatedAt AS timestamp, savedAt AS createdAt, updatedAt AS updatedAt,
                    url, captureReport, starred, ord, deletedAt
                  FROM clips WHERE $where
                  UNION ALL
                  SELECT id, 'note' AS kind, title, SUBSTR(COALESCE(body, ''), 1, 1200) AS excerpt, NULL AS source,
                    tags, category, updatedAt AS timestamp, createdAt AS createdAt, updatedAt AS updatedAt,
                    NULL AS url, NULL AS captureReport, starred, ord, deletedAt
                  FROM notes WHERE $where
                ) ORDER BY ${orderBy(sort)} LIMIT ? OFFSET ?
            """ to (filterArgs + filterArgs + limit.toString() + offset.toString()).toTypedArray()
            ContentKind.CLIP -> """
                SELECT id, 'clip' AS kind, title, COALESCE(excerpt, '') AS excerpt, source,
                  tags, category, updatedAt AS timestamp, savedAt AS createdAt, updatedAt AS updatedAt,
                  url, captureReport, starred, ord, deletedAt
                FROM clips WHERE $where
                ORDER BY ${orderBy(sort)} LIMIT ? OFFSET ?
            """ to (filterArgs + limit.toString() + offset.toString()).toTypedArray()
            ContentKind.NOTE -> """
                SELECT id, 'note' AS kind, title, SUBSTR(COALESCE(body, ''), 1, 1200) AS excerpt, NULL AS source,
                  tags, category, updatedAt AS timestamp, createdAt AS createdAt, updatedAt AS updatedAt,
                  NULL AS url, NULL AS captureReport, starred, ord, deletedAt
                FROM notes WHERE $where
                ORDER BY ${orderBy(sort)} LIMIT ? OFFSET ?
            """ to (filterArgs + limit.toString() + offset.toString()).toTypedArray()
        }
        // trimIndent only tidies whitespace. toContentSummary strips HTML and shortens each
        // excerpt further.
        val items = readableDatabase.rawQuery(sql.trimIndent(), args).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toContentSummary()) } }
        // Counts with the same WHERE clause per table; for the merged view the two counts are
        // summed.
        val total = when (kind) {
            null -> filteredCount("clips", where, filterArgs) + filteredCount("notes", where, filterArgs)
            ContentKind.CLIP -> filteredCount("clips", where, filterArgs)
            ContentKind.NOTE -> filteredCount("notes", where, filterArgs)
        }
        return ContentPage(items, total, offset + items.size < total)
    }

    /**
     * The column names refer to the aliases shared by all three queries in contentPage.
     */
    private fun orderBy(sort: ContentSort) = when (sort) {
        ContentSort.RECENT -> "createdAt DESC, updatedAt DESC"
        ContentSort.OLDEST -> "createdAt ASC, updatedAt ASC"
        ContentSort.UPDATED -> "updatedAt DESC, createdAt DESC"
        ContentSort.TITLE -> "title COLLATE NOCASE ASC, createdAt DESC"
        ContentSort.STARRED -> "starred DESC, updatedAt DESC, createdAt DESC"
        // ord IS NULL is 0 for rows that have an ord. Ordered rows therefore come first by ord,
        // and unordered rows follow newest first.
        ContentSort.MANUAL -> "ord IS NULL, ord ASC, createdAt DESC"
    }
    /**
     * COUNT(*) without GROUP BY always yields exactly one row, so the first row is read directly.
     */
    private fun filteredCount(table: String, where: String, args: List<String>): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM $table WHERE $where", args.toTypedArray()).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }

    /**
     * Searches trashed rows only. Unlike contentPage, it loads every match from the chosen tables
     * into memory, sorts the list with the Trash comparator chains, and pages by slicing it.
     */
    fun trashSearchPage(
        query: String,
        kind: ContentKind?,
        offset: Int,
        limit: Int,
        category: String? = null,
        tag: String? = null,
        starredOnly: Boolean = false,
        sort: ContentSort = ContentSort.RECENT,
    ): ContentPage {
        require(offset >= 0 && limit in 1..200)
        // Escapes the backslash first, then % and _, so under ESCAPE '\' each term matches
        // literally. For example, 50% becomes %50\%%.
        fun escaped(value: String) = "%" + value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        fun load(table: String): List<ContentItem> {
            val conditions = mutableListOf("deletedAt IS NOT NULL")
            val args = mutableListOf<String>()
            val terms = query.trim().split(Regex("\\s+")).filter(String::isNotBlank)
            // Each term must appear somewhere in the concatenated columns. Terms come from a
            // whitespace split and contain no space, so a term cannot match only across the ' '
            // separator between two fields.
            terms.forEach { term ->
                conditions += if (table == "clips") "COALESCE(title, '') || ' ' || COALESCE(content, '') || ' ' || COALESCE(excerpt, '') || ' ' || COALESCE(source, '') || ' ' || COALESCE(tags, '') || ' ' || COALESCE(category, '') || ' ' || COALESCE(url, '') LIKE ? ESCAPE '\\'" else "COALESCE(title, '') || ' ' || COALESCE(body, '') || ' ' || COALESCE(tags, '') || ' ' || COALESCE(category, '') LIKE ? ESCAPE '\\'"
                args += escaped(term)
            }
            category?.let { if (it.isBlank()) conditions += "(category IS NULL OR TRIM(category) = '')" else { conditions += "category = ?"; args += it } }
            // Builds %"tag"% through escaped, so the tag must match a whole JSON element.
            tag?.let { conditions += "tags LIKE ? ESCAPE '\\'"; args += escaped("\"$it\"") }
            if (starredOnly) conditions += "starred = 1"
            // Unlike contentPage, clip excerpts here prefer content over excerpt. The aliases
            // match what toContentSummary reads.
            val sql = if (table == "clips") "SELECT id, 'clip' AS kind, title, SUBSTR(COALESCE(content, excerpt, ''), 1, 1200) AS excerpt, source, tags, category, updatedAt AS timestamp, savedAt AS createdAt, updatedAt AS updatedAt, url, captureReport, starred, ord, deletedAt FROM clips WHERE ${conditions.joinToString(" AND ")}" else "SELECT id, 'note' AS kind, title, SUBSTR(COALESCE(body, ''), 1, 1200) AS excerpt, NULL AS source, tags, category, updatedAt AS timestamp, createdAt AS createdAt, updatedAt AS updatedAt, NULL AS url, NULL AS captureReport, starred, ord, deletedAt FROM notes WHERE ${conditions.joinToString(" AND ")}"
            return readableDatabase.rawQuery(sql, args.toTypedArray()).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toContentSummary()) } }
        }
        val rows = when (kind) {
            null -> load("clips") + load("notes")
            ContentKind.CLIP -> load("clips")
            ContentKind.NOTE -> load("notes")
        }
        // Each sort wraps a primary comparator in one or more tiebreak comparators; the fields
        // they compare are defined by those classes.
        val sorted = when (sort) {
            ContentSort.RECENT -> rows.sortedWith(TrashRecentSortUpdatedAtDescTiebreak(TrashCreatedAtDescending()))
            ContentSort.OLDEST -> rows.sortedWith(TrashUpdatedAtTiebreak(TrashCreatedAtAscending()))
            ContentSort.UPDATED -> rows.sortedWith(TrashUpdatedSortCreatedAtDescTiebreak(TrashUpdatedAtDescending()))
            ContentSort.TITLE -> rows.sortedWith(TrashTitleSortCreatedAtDescTiebreak(TrashTitleComparator(String.CASE_INSENSITIVE_ORDER)))
            ContentSort.STARRED -> rows.sortedWith(TrashStarredSortCreatedAtDescTiebreak(TrashStarredSortUpdatedAtDescTiebreak(TrashStarredDescending())))
            ContentSort.MANUAL -> rows.sortedWith(TrashManualSortCreatedAtDescTiebreak(TrashOrdTiebreak(TrashOrdAbsentFlag())))
        }
        // total is the full match count. For example, 45 matches with offset 40 and limit 20
        // yields 5 items, and hasMore is false since 60 is not below 45.
        return ContentPage(sorted.drop(offset).take(limit), sorted.size, offset + limit < sorted.size)
    }

    /**
     * Looks up by id whatever the value of deletedAt, so trashed rows are returned too; the result
     * is null only when no row exists.
     */
    fun getClip(id: String): Clip? = readableDatabase.query("clips", null, "id = ?", arrayOf(id), null, null, null, "1").use { cursor -> if (cursor.moveToFirst()) cursor.toClip() else null }
    fun getNote(id: String): Note? = readableDatabase.query("notes", null, "id = ?", arrayOf(id), null, null, null, "1").use { cursor -> if (cursor.moveToFirst()) cursor.toNote() else null }
    fun getQuickNote(id: String): QuickNote? = readableDatabase.query("quick_notes", null, "id = ?", arrayOf(id), null, null, null, "1").use { cursor -> if (cursor.moveToFirst()) cursor.toQuickNote() else null }

    /**
     * The name is trimmed and blank names are ignored. CONFLICT_IGNORE keeps an existing row
     * together with its createdAt.
     */
    fun insertCategory(name: String, createdAt: Long = System.currentTimeMillis()) {
        val value = name.trim()
        if (value.isBlank()) return
        writableDatabase.insertWithOnConflict("categories", null, ContentValues().apply { put("name", value); put("createdAt", createdAt) }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Removes only the registry row. Live clips and notes keep the text, so contentCategories
     * still lists the name while rows use it.
     */
    fun deleteCategory(name: String) {
        writableDatabase.delete("categories", "name = ?", arrayOf(name.trim()))
    }

    /**
     * Follows the same trimming and ignore-on-conflict rules as insertCategory, applied to the
     * tags registry.
     */
    fun insertTag(name: String, createdAt: Long = System.currentTimeMillis()) {
        val value = name.trim()
        if (value.isBlank()) return
        writableDatabase.insertWithOnConflict("tags", null, ContentValues().apply { put("name", value); put("createdAt", createdAt) }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Removes only the registry entry; tags stored on items are handled by deleteTag and
     * renameTag.
     */
    fun deleteTagRegistry(name: String) {
        writableDatabase.delete("tags", "name = ?", arrayOf(name.trim()))
    }

    /**
     * Moves live clips and notes from one category to another inside one transaction. It registers
     * the new name, drops the old registry row, and returns the rewritten items with updatedAt set
     * to now.
     */
    fun renameCategory(oldName: String, newName: String): Pair<List<Clip>, List<Note>> {
        val source = oldName.trim()
        val target = newName.trim()
        // Throws IllegalArgumentException for a blank name, or when both names are equal after
        // trimming.
        require(source.isNotBlank() && target.isNotBlank() && source != target)
        val now = System.currentTimeMillis()
        val changedClips = mutableListOf<Clip>()
        val changedNotes = mutableListOf<Note>()
        // insertCategory, insertClip, insertNote and deleteCategory all write through
        // writableDatabase. They therefore join this transaction, and any failure rolls back the
        // whole rename.
        writableDatabase.beginTransaction()
        try {
            insertCategory(target, now)
            // listClips defaults to live rows, so trashed items keep the old category. Matching is
            // exact; only the arguments are trimmed.
            listClips().filter { it.category == source }.forEach { item -> val changed = item.copy(category = target, updatedAt = now); insertClip(changed); changedClips += changed }
            listNotes().filter { it.category == source }.forEach { item -> val changed = item.copy(category = target, updatedAt = now); insertNote(changed); changedNotes += changed }
            deleteCategory(source)
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        return changedClips to changedNotes
    }

    fun renameTag(oldName: String, newName: String): Pair<List<Clip>, List<Note>> {
        val source = oldName.trim()
        val target = newName.trim()
        require(source.isNotBlank() && target.isNotBlank() && source != target)
        val now = System.currentTimeMillis()
        val changedClips = mutableListOf<Clip>()
        val changedNotes = mutableListOf<Note>()
        writableDatabase.beginTransaction()
        try {
            insertTag(target, now)
            // Rewrites each tag list and then merges duplicates with distinct(). For example,
            // renaming a to b in ["a","b"] gives ["b"].
            listClips().filter { it.tags.contains(source) }.forEach { item ->
                val changed = item.copy(tags = item.tags.map { if (it == source) target else it }.distinct(), updatedAt = now)
                insertClip(changed); changedClips += changed
            }
            listNotes().filter { it.tags.contains(source) }.forEach { item ->
                val changed = item.copy(tags = item.tags.map { if (it == source) target else it }.distinct(), updatedAt = now)
                insertNote(changed); changedNotes += changed
            }
            deleteTagRegistry(source)
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        return changedClips to changedNotes
    }

    /**
     * Removes the tag from every live clip and note and deletes its registry entry, all in one
     * transaction. Matching is exact, so variants that differ in case are kept.
     */
    fun deleteTag(name: String): Pair<List<Clip>, List<Note>> {
        val value = name.trim()
        val now = System.currentTimeMillis()
        val changedClips = mutableListOf<Clip>()
        val changedNotes = mutableListOf<Note>()
        writableDatabase.beginTransaction()
        try {
            listClips().filter { it.tags.contains(value) }.forEach { item ->
                val changed = item.copy(tags = item.tags.filterNot { it == value }, updatedAt = now)
                insertClip(changed); changedClips += changed
            }
            listNotes().filter { it.tags.contains(value) }.forEach { item ->
                val changed = item.copy(tags = item.tags.filterNot { it == value }, updatedAt = now)
                insertNote(changed); changedNotes += changed
            }
            deleteTagRegistry(value)
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        return changedClips to changedNotes
    }

    /**
     * Clears deletedAt through a full-row replace and returns the reloaded ContentItem, or null
     * when the id does not exist.
     */
    fun restoreContent(kind: ContentKind, id: String): ContentItem? {
        val now = System.currentTimeMillis()
        when (kind) {
            ContentKind.CLIP -> getClip(id)?.let { insertClip(it.copy(deletedAt = null, updatedAt = now)) }
            ContentKind.NOTE -> getNote(id)?.let { insertNote(it.copy(deletedAt = null, updatedAt = now)) }
        }
        return contentItem(kind, id)
    }

    /**
     * Returns null for an unknown id; otherwise returns the restored copy exactly as written.
     */
    fun restoreQuickNote(id: String): QuickNote? {
        val item = getQuickNote(id) ?: return null
        val restored = item.copy(updatedAt = System.currentTimeMillis(), deletedAt = null)
        insertQuickNote(restored)
        return restored
    }

    /**
     * Reads the trashed rows before the transaction starts, then hard-deletes each one, clip
     * annotations included. The lists read at the start are returned.
     */
    fun emptyTrash(): Pair<List<Clip>, List<Note>> {
        val clips = listClips(true).filter { it.deletedAt != null }
        val notes = listNotes(true).filter { it.deletedAt != null }
        writableDatabase.beginTransaction()
        try {
            clips.forEach { permanentlyDeleteContent(ContentKind.CLIP, it.id) }
            notes.forEach { permanentlyDeleteContent(ContentKind.NOTE, it.id) }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        return clips to notes
    }
    /**
     * CONFLICT_REPLACE makes this an upsert. SQLite deletes any existing row with the same id and
     * inserts a new one, so a column not put here, such as status, returns to its default.
     */
    fun insertClip(clip: Clip) {
        writableDatabase.insertWithOnConflict("clips", null, ContentValues().apply {
            put("id", clip.id); put("url", clip.url); put("title", clip.title); put("author", clip.author); put("source", clip.source)
            put("content", clip.content); put("excerpt", clip.excerpt); put("cover", clip.cover); put("favicon", clip.favicon)
            put("canonicalUrl", clip.canonicalUrl)
            put("siteName", clip.siteName)
            put("language", clip.language)
            if (clip.publishedAt == null) putNull("publishedAt") else put("publishedAt", clip.publishedAt)
            put("captureReport", clip.captureReport?.toJson())
            // Tags are stored as a JSON array string, and starred as 1 or 0.
            put("memo", clip.memo); put("savedAt", clip.savedAt); put("updatedAt", clip.updatedAt); put("tags", clip.tags.toJson()); put("category", clip.category); put("starred", if (clip.starred) 1 else 0)
            if (clip.ord == null) putNull("ord") else put("ord", clip.ord)
            // deletedAt must be SQL NULL rather than a number for the deletedAt IS NULL filters to
            // treat the clip as live.
            if (clip.deletedAt == null) putNull("deletedAt") else put("deletedAt", clip.deletedAt)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
    /**
     * Delegates to the overload, using the helper's writable connection.
     */
    fun insertQuickNote(note: QuickNote) = insertQuickNote(writableDatabase, note)
    /**
     * Takes the connection explicitly, so a caller already holding one, for example inside write,
     * can use it. Any row with the same id is replaced.
     */
    fun insertQuickNote(db: SQLiteDatabase, note: QuickNote) {
        db.insertWithOnConflict("quick_notes", null, ContentValues().apply {
            put("id", note.id)
            put("content", note.content)
            // HTML that is blank after trimming is stored as NULL, which matches the blank-to-null
            // read in toQuickNote.
            note.contentHtml?.trim()?.takeIf(String::isNotEmpty)?.let { put("contentHtml", it) } ?: putNull("contentHtml")
            put("tags", quickNoteTagsJson(note.tags))
            put("createdAt", note.createdAt)
            put("updatedAt", note.updatedAt)
            put("pinned", if (note.pinned) 1 else 0)
            if (note.deletedAt == null) putNull("deletedAt") else put("deletedAt", note.deletedAt)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
    fun insertNote(note: Note) = insertNote(writableDatabase, note)

    /**
     * Upserts a note by id. notebook is always written as an empty string.
     */
    fun insertNote(db: SQLiteDatabase, note: Note) {
        db.insertWithOnConflict("notes", null, ContentValues().apply {
            put("id", note.id); put("title", note.title); put("body", note.body); put("notebook", ""); put("tags", note.tags.toJson())
            put("category", note.category); put("createdAt", note.createdAt); put("updatedAt", note.updatedAt); put("starred", if (note.starred) 1 else 0)
            if (note.ord == null) putNull("ord") else put("ord", note.ord)
            if (note.deletedAt == null) putNull("deletedAt") else put("deletedAt", note.deletedAt)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Upserts by id. A null position is stored as SQL NULL.
     */
    fun insertAnnotation(annotation: AnnotationRecord) {
        writableDatabase.insertWithOnConflict("annotations", null, ContentValues().apply {
            put("id", annotation.id); put("clipId", annotation.clipId); put("quote", annotation.quote); put("note", annotation.note)
            put("color", annotation.color); if (annotation.position == null) putNull("position") else put("position", annotation.position)
            put("createdAt", annotation.createdAt)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Performs the same full replace as insertAnnotation, so the record must carry every field.
     */
    fun updateAnnotation(annotation: AnnotationRecord) = insertAnnotation(annotation)

    fun deleteAnnotation(id: String) {
        writableDatabase.delete("annotations", "id = ?", arrayOf(id))
    }

    /**
     * Returns null when no annotation has this id.
     */
    fun getAnnotation(id: String): AnnotationRecord? {
        return readableDatabase.query("annotations", null, "id = ?", arrayOf(id), null, null, null, "1").use {
            if (it.moveToFirst()) it.toAnnotation() else null
        }
    }

    /**
     * Recomputes stored positions for one clip's annotations after its HTML changes. Both versions
     * are reduced to plain text with jsoup, and reanchorPosition maps each quote and old position
     * to a new one. Only rows whose position differs are updated and returned.
     */
    fun reanchorAnnotations(clipId: String, oldContentHtml: String, newContentHtml: String): List<AnnotationRecord> {
        val oldText = Jsoup.parseBodyFragment(oldContentHtml).body().wholeText()
        val newText = Jsoup.parseBodyFragment(newContentHtml).body().wholeText()
        val changed = mutableListOf<AnnotationRecord>()
        // The cursor and the updates share the writable connection. Only position is written, so
        // the other fields read from the cursor keep their values.
        writableDatabase.query("annotations", null, "clipId = ?", arrayOf(clipId), null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val quote = cursor.string("quote").orEmpty()
                val oldPosition = cursor.longOrNull("position")?.toInt()
                val position = reanchorPosition(quote, oldPosition, oldText, newText)
                // An unchanged position, including null staying null, causes no write and no entry
                // in the result.
                if (position != oldPosition) {
                    writableDatabase.update("annotations", ContentValues().apply {
                        if (position == null) putNull("position") else put("position", position)
                    }, "id = ?", arrayOf(cursor.string("id").orEmpty()))
                    // Rebuilt from the cursor with the new position, using the same defaults as
                    // toAnnotation.
                    changed += AnnotationRecord(cursor.string("id").orEmpty(), cursor.string("clipId").orEmpty(), quote, cursor.string("note"), cursor.string("color") ?: "#f5e6a8", position, cursor.longOrNull("createdAt") ?: 0L)
                }
            }
        }
        return changed
    }

    /**
     * Returns an empty list when the clip has no annotations, because the map then has no key for
     * it.
     */
    fun listAnnotations(clipId: String): List<AnnotationRecord> {
        return listAnnotationsByClipIds(listOf(clipId))[clipId].orEmpty()
    }

    /**
     * Maps each clip id to its annotations ordered by createdAt. Clips without annotations get no
     * key, and an empty input returns at once without querying.
     */
    fun listAnnotationsByClipIds(clipIds: Collection<String>): Map<String, List<AnnotationRecord>> {
        if (clipIds.isEmpty()) return emptyMap()
        val result = linkedMapOf<String, MutableList<AnnotationRecord>>()
        // Ids are deduplicated and queried 900 at a time, keeping each IN list under SQLite's
        // default limit of 999 bound parameters. For example, 2000 ids run three queries of 900,
        // 900 and 200.
        clipIds.distinct().chunked(900).forEach { chunk ->
            val args = chunk.toTypedArray()
            val placeholders = chunk.joinToString(",") { "?" }
            readableDatabase.query("annotations", null, "clipId IN ($placeholders)", args, null, null, "clipId ASC, createdAt ASC").use { cursor ->
                while (cursor.moveToNext()) {
                    val annotation = cursor.toAnnotation()
                    result.getOrPut(annotation.clipId) { mutableListOf() } += annotation
                }
            }
        }
        return result
    }
    /**
     * Removes the row outright rather than setting deletedAt.
     */
    fun deleteQuickNote(id: String) {
        writableDatabase.delete("quick_notes", "id = ?", arrayOf(id))
    }

    /**
     * Deletes annotations before their clip. No foreign key cascades the delete, so without this
     * step they would remain until the orphan sweep at the next open.
     */
    fun permanentlyDeleteContent(kind: ContentKind, id: String) {
        when (kind) {
            ContentKind.CLIP -> {
                writableDatabase.delete("annotations", "clipId = ?", arrayOf(id))
                writableDatabase.delete("clips", "id = ?", arrayOf(id))
            }
            ContentKind.NOTE -> writableDatabase.delete("notes", "id = ?", arrayOf(id))
        }
    }

    /**
     * Returns live clips and notes as full ContentItems. Annotations come from one batched lookup
     * rather than one query per clip, and the combined list is sorted with ContentItemNewestFirst.
     */
    fun contentItems(): List<ContentItem> {
        val clips = listClips(); val annotationsByClip = listAnnotationsByClipIds(clips.map { it.id })
        return (clips.map { it.toContentItem(annotationsByClip[it.id].orEmpty()) } + listNotes().map(Note::toContentItem)).sortedWith(ContentItemNewestFirst())
    }

    /**
     * Re-sorts the same items with the Manual comparator chain.
     */
    fun manualContentItems(): List<ContentItem> = contentItems().sortedWith(ManualTimestampDescTiebreak(ManualOrdTiebreak(ManualOrdAbsentFlag())))

    fun contentItem(kind: ContentKind, id: String): ContentItem? = when (kind) {
        ContentKind.CLIP -> getClip(id)?.let { it.toContentItem(listAnnotations(it.id)) }
        ContentKind.NOTE -> getNote(id)?.toContentItem()
    }

    /**
     * Works like contentItem for a clip, but returns null when the clip is trashed.
     */
    fun activeClipReferenceItem(id: String): ContentItem? = getClip(id)
        ?.takeIf { it.deletedAt == null }
        ?.let { it.toContentItem(listAnnotations(it.id)) }

    /**
     * Also counts trashed rows, quick notes, both registries and assets. && stops at the first
     * non-empty source, and the last check is true when assets has no row.
     */
    fun isContentEmpty(): Boolean = listClips(true).isEmpty() && listNotes(true).isEmpty() && listQuickNotes(true).isEmpty() && contentCategories().isEmpty() && contentTags().isEmpty() && readableDatabase.rawQuery("SELECT 1 FROM assets LIMIT 1", null).use { it.moveToFirst() }.not()

    /**
     * Replaces the live database file with a downloaded SQLite image. The bytes are checked,
     * staged beside the database and opened read-only to confirm the required tables. Only then is
     * the helper closed and the current file moved aside, so it can be put back if the swap fails.
     * Reopening at the end runs onOpen, and the schema pass patches the new file.
     */
    fun replaceFromBytes(bytes: ByteArray) {
        // Every SQLite file starts with the 16-byte header text SQLite format 3 followed by a NUL
        // byte. The image must also be larger than 16 bytes and at most MAX_DATABASE_BYTES, or
        // require throws.
        val isSqlite = bytes.size > 16 && bytes.copyOfRange(0, 16).decodeToString() == "SQLite format 3\u0000"
        require(isSqlite && bytes.size <= MAX_DATABASE_BYTES) { "云端文件不是有效的墨集数据库" }
        val data = context.getDatabasePath(DATABASE_NAME)
        data.parentFile?.mkdirs()
        val staged = File(data.parentFile, "$DATABASE_NAME.download")
        val rollback = File(data.parentFile, "$DATABASE_NAME.before-restore")
        // Clears any staged file left by an earlier attempt before writing the new one.
        staged.delete()
        staged.writeBytes(bytes)
        try {
            // A file that fails to open or lacks a required table is deleted, and the error is
            // rethrown before the live database is touched.
            validateDatabaseSnapshot(staged)
        } catch (error: Throwable) {
            staged.delete()
            throw error
        }
        // Closes the helper's connection so the file can be renamed and later reopened fresh.
        close()
        var hadOriginal = false
        val hadLiveFile = data.exists()
        try {
            rollback.delete()
            // If the rename to the rollback name fails, require throws while hadOriginal is still
            // false, and the live file stays where it was.
            if (data.exists()) {
                require(data.renameTo(rollback)) { "无法保存当前本地数据库备份" }
                hadOriginal = true
            }
            // If the rename fails, the bytes are copied over the live path and the staged file is
            // then removed.
            if (!staged.renameTo(data)) {
                staged.copyTo(data, overwrite = true)
                staged.delete()
            }
            // On success the rollback copy of the previous file is no longer needed.
            rollback.delete()
        } catch (error: Throwable) {
            // Deletes the file at the live path only when it is not the previous database: either
            // that database was moved aside, or none existed. The previous file is then renamed
            // back, and a failed rename is attached to the thrown error as a suppressed exception.
            if (hadOriginal || !hadLiveFile) data.delete()
            if (hadOriginal && rollback.exists()) {
                if (!rollback.renameTo(data)) error.addSuppressed(IllegalStateException("无法恢复原有本地数据库"))
            }
            staged.delete()
            throw error
        }
        // Accessing writableDatabase reopens the file, which triggers onOpen and ensureSchema.
        writableDatabase
    }

    /**
     * Returns the raw bytes of the database file. A full WAL checkpoint first copies logged pages
     * into the main file. The helper is then closed so the read sees a settled file, and
     * readableDatabase reopens it afterwards.
     */
    fun exportBytes(): ByteArray {
        writableDatabase.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
        close()
        val bytes = context.getDatabasePath(DATABASE_NAME).readBytes()
        readableDatabase
        return bytes
    }

    /**
     * Exports the current database to a timestamped file in filesDir/sync-backups and returns that
     * file. The bytes go to a .tmp name first and are renamed, with a copy as fallback.
     */
    fun backupBeforeSyncRestore(): File {
        val bytes = exportBytes()
        val directory = File(context.filesDir, "sync-backups").apply { mkdirs() }
        val target = File(directory, "moji-before-sync-restore-${System.currentTimeMillis()}.sqlite")
        val temp = File(directory, "${target.name}.tmp")
        temp.writeBytes(bytes)
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
        // Keeps the first three .sqlite files in BackupFileNewestFirst order and deletes the rest.
        // .tmp files do not match the filter, and a null listing skips pruning.
        directory.listFiles { file -> file.isFile && file.name.endsWith(".sqlite") }
            ?.sortedWith(BackupFileNewestFirst())
            ?.drop(3)
            ?.forEach { it.delete() }
        return target
    }

    /**
     * Opens the snapshot read-only, turning any open failure into IllegalArgumentException. It
     * then requires the nine tables listed below; if any are absent, it throws with their names
     * joined.
     */
    private fun validateDatabaseSnapshot(file: File) {
        val database = runCatching { SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY) }
            .getOrElse { error -> throw IllegalArgumentException("云端文件不是有效的墨集数据库", error) }
        database.use { snapshot ->
            val tables = snapshot.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { cursor ->
                buildSet { while (cursor.moveToNext()) cursor.getString(0)?.let(::add) }
            }
            val required = setOf(
                "clips", "annotations", "notes", "quick_notes",
                "assets", "content_assets", "sync_object_state",
                "sync_changes", "sync_applied_packets",
            )
            val missing = required - tables
            require(missing.isEmpty()) { "备份缺少墨集数据表：${missing.joinToString("、")}" }
        }
    }

    /**
     * Removes every reference to one asset, identified by its hash. It strips img tags pointing at
     * the asset from clip content and note bodies, clears clip cover and favicon values with its
     * prefix, and deletes its rows in four asset tables, all in one transaction. Returns the ids
     * of the changed clips and notes.
     */
    fun discardUnavailableAsset(hash: String): UnavailableAssetRepair {
        // Only 64 lowercase hexadecimal characters are accepted. Any other input returns an empty
        // repair and touches nothing.
        if (!hash.matches(Regex("^[a-f0-9]{64}$"))) return UnavailableAssetRepair(emptyList(), emptyList())
        return write { db ->
            val prefix = "moji-asset://asset/$hash."
            val pattern = Regex(
                "<img\\b(?=[^>]*\\bsrc\\s*=\\s*[\\\"']?${Regex.escape(prefix)}[^>]*>)[^>]*>",
                RegexOption.IGNORE_CASE,
            )
            val clipIds = mutableListOf<String>()
            val noteIds = mutableListOf<String>()
            db.beginTransaction()
            try {
                db.query("clips", arrayOf("id", "content", "cover", "favicon"), null, null, null, null, null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val id = cursor.getString(0)
                        val oldContent = cursor.getString(1).orEmpty()
                        val newContent = pattern.replace(oldContent, "")
                        // cover and favicon become NULL when they start with the prefix; any other
                        // value is kept.
                        val cover = cursor.getString(2)?.takeUnless { it.startsWith(prefix) }
                        val favicon = cursor.getString(3)?.takeUnless { it.startsWith(prefix) }
                        // Writes only rows where some value differs from the stored column. Clips
                        // keep their updatedAt here, while notes below receive a new updatedAt.
                        if (newContent != cursor.getString(1) || cover != cursor.getString(2) || favicon != cursor.getString(3)) {
                            db.update("clips", ContentValues().apply {
                                put("content", newContent)
                                put("cover", cover)
                                put("favicon", favicon)
                            }, "id = ?", arrayOf(id))
                            clipIds += id
                        }
                    }
                }
                db.query("notes", arrayOf("id", "body"), null, null, null, null, null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val id = cursor.getString(0)
                        val oldBody = cursor.getString(1).orEmpty()
                        val newBody = pattern.replace(oldBody, "")
                        if (newBody != oldBody) {
                            db.update("notes", ContentValues().apply {
                                put("body", newBody)
                                put("updatedAt", System.currentTimeMillis())
                            }, "id = ?", arrayOf(id))
                            noteIds += id
                        }
                    }
                }
                // Asset rows are deleted after the content rewrites. Once the transaction commits,
                // no row in these four tables names the hash.
                db.delete("content_assets", "assetHash = ?", arrayOf(hash))
                db.delete("asset_upload_state", "hash = ?", arrayOf(hash))
                db.delete("asset_upload_failures", "hash = ?", arrayOf(hash))
                db.delete("assets", "hash = ?", arrayOf(hash))
                db.setTransactionSuccessful()
                // The repair value is built before endTransaction runs, and it is what write
                // returns.
                UnavailableAssetRepair(clipIds, noteIds)
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Passes the helper's connection to a block, so callers can run their own queries or
     * transactions on it.
     */
    fun <T> read(block: (SQLiteDatabase) -> T): T = block(readableDatabase)
    fun <T> write(block: (SQLiteDatabase) -> T): T = block(writableDatabase)
    private fun count(table: String, where: String): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM $table WHERE $where", null).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }

    companion object {
        const val DATABASE_NAME = "moji.sqlite"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade, which here only reruns
         * ensureSchema.
         */
        const val DATABASE_VERSION = 4
        /**
         * 512 × 1024 × 1024 = 536,870,912 bytes, the largest image replaceFromBytes accepts.
         */
        private const val MAX_DATABASE_BYTES = 512 * 1024 * 1024
        private const val ALIGNMENT_MIGRATION_ID = "20261006-001"
        private const val RETRY_QUARANTINE_MIGRATION_ID = "20261009-001"
        /**
         * Executed in this order on every open: the main tables, then indexes on columns declared
         * in those CREATE statements, then the remaining sync and migration tables.
         */
        private val SCHEMA_STATEMENTS = listOf(
                "CREATE TABLE IF NOT EXISTS clips (id TEXT PRIMARY KEY, url TEXT, title TEXT, author TEXT, source TEXT, content TEXT, excerpt TEXT, cover TEXT, favicon TEXT, memo TEXT, savedAt INTEGER, updatedAt INTEGER, status TEXT, tags TEXT, category TEXT, starred INTEGER DEFAULT 0, ord INTEGER, deletedAt INTEGER, canonicalUrl TEXT, siteName TEXT, language TEXT, publishedAt INTEGER, captureReport TEXT)",
                "CREATE TABLE IF NOT EXISTS annotations (id TEXT PRIMARY KEY, clipId TEXT, quote TEXT, note TEXT, color TEXT, position INTEGER, createdAt INTEGER)",
                "CREATE TABLE IF NOT EXISTS notes (id TEXT PRIMARY KEY, title TEXT, body TEXT, notebook TEXT, tags TEXT, category TEXT, createdAt INTEGER, updatedAt INTEGER, starred INTEGER DEFAULT 0, ord INTEGER, deletedAt INTEGER)",
                "CREATE TABLE IF NOT EXISTS quick_notes (id TEXT PRIMARY KEY, content TEXT NOT NULL, contentHtml TEXT, tags TEXT NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, pinned INTEGER DEFAULT 0, deletedAt INTEGER)",
                "CREATE TABLE IF NOT EXISTS categories (name TEXT PRIMARY KEY, createdAt INTEGER NOT NULL)",
                "CREATE TABLE IF NOT EXISTS tags (name TEXT PRIMARY KEY, createdAt INTEGER NOT NULL)",
                "CREATE TABLE IF NOT EXISTS assets (hash TEXT PRIMARY KEY, mime TEXT NOT NULL, ext TEXT NOT NULL, size INTEGER NOT NULL, createdAt INTEGER NOT NULL, lastSeenAt INTEGER NOT NULL)",
                "CREATE TABLE IF NOT EXISTS content_assets (contentType TEXT NOT NULL, contentId TEXT NOT NULL, assetHash TEXT NOT NULL, role TEXT NOT NULL, sourceUrl TEXT, createdAt INTEGER NOT NULL, PRIMARY KEY (contentType, contentId, assetHash, role))",
                "CREATE TABLE IF NOT EXISTS asset_upload_state (remoteTarget TEXT NOT NULL, hash TEXT NOT NULL, uploadedAt INTEGER NOT NULL, PRIMARY KEY (remoteTarget, hash))",
                "CREATE TABLE IF NOT EXISTS asset_upload_failures (remoteTarget TEXT NOT NULL, hash TEXT NOT NULL, failCount INTEGER NOT NULL DEFAULT 0, lastError TEXT, lastFailedAt INTEGER NOT NULL, PRIMARY KEY (remoteTarget, hash))",
                "CREATE TABLE IF NOT EXISTS sync_object_state (entityType TEXT NOT NULL, entityId TEXT NOT NULL, operation TEXT NOT NULL, payload TEXT, contentHash TEXT, modifiedAt INTEGER NOT NULL, sourceDevice TEXT NOT NULL, versionVector TEXT NOT NULL DEFAULT '{}', PRIMARY KEY (entityType, entityId))",
                "CREATE TABLE IF NOT EXISTS sync_changes (seq INTEGER PRIMARY KEY AUTOINCREMENT, deviceId TEXT NOT NULL, entityType TEXT NOT NULL, entityId TEXT NOT NULL, operation TEXT NOT NULL, payload TEXT, modifiedAt INTEGER NOT NULL, versionVector TEXT NOT NULL DEFAULT '{}', uploadedAt INTEGER)",
                "CREATE INDEX IF NOT EXISTS idx_clips_active_saved_at ON clips(deletedAt, savedAt DESC)",
                "CREATE INDEX IF NOT EXISTS idx_clips_active_category_saved_at ON clips(deletedAt, category, savedAt DESC)",
                "CREATE INDEX IF NOT EXISTS idx_notes_active_updated_at ON notes(deletedAt, updatedAt DESC)",
                "CREATE INDEX IF NOT EXISTS idx_notes_active_created_at ON notes(deletedAt, createdAt DESC)",
                "CREATE INDEX IF NOT EXISTS idx_notes_active_category_updated_at ON notes(deletedAt, category, updatedAt DESC)",
                "CREATE INDEX IF NOT EXISTS idx_quick_notes_active_order ON quick_notes(deletedAt, pinned DESC, updatedAt DESC)",
                "CREATE INDEX IF NOT EXISTS idx_quick_notes_active_created_at ON quick_notes(deletedAt, pinned DESC, createdAt DESC)",
                "CREATE INDEX IF NOT EXISTS idx_annotations_clip_created_at ON annotations(clipId, createdAt)",
                "CREATE INDEX IF NOT EXISTS idx_sync_changes_pending ON sync_changes(deviceId, uploadedAt, seq)",
                "CREATE TABLE IF NOT EXISTS sync_applied_packets (packetId TEXT PRIMARY KEY, deviceId TEXT NOT NULL, appliedAt INTEGER NOT NULL)",
                "CREATE TABLE IF NOT EXISTS sync_failed_packets (packetId TEXT PRIMARY KEY, deviceId TEXT NOT NULL, failCount INTEGER NOT NULL DEFAULT 0, lastError TEXT, lastFailedAt INTEGER NOT NULL)",
                "CREATE TABLE IF NOT EXISTS schema_migrations (id TEXT PRIMARY KEY, appliedAt INTEGER NOT NULL, appVersion TEXT NOT NULL, checksum TEXT)",
            )
    }
}

/**
 * getColumnIndex returns -1 for a column absent from the projection, so such a column reads as
 * null instead of throwing. The summary queries depend on this for author and publishedAt, which
 * they never select.
 */
internal fun Cursor.string(name: String): String? {
    val index = getColumnIndex(name)
    return if (index < 0 || isNull(index)) null else getString(index)
}

/**
 * Applies the same absent-or-NULL-to-null rule as string, for integer columns.
 */
internal fun Cursor.longOrNull(name: String): Long? {
    val index = getColumnIndex(name)
    return if (index < 0 || isNull(index)) null else getLong(index)
}

/**
 * Absent text becomes empty for required fields and null for optional ones. updatedAt falls back
 * to savedAt, then to 0.
 */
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

/**
 * Uses the same null handling as toClip; starred is true for any nonzero value.
 */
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

/**
 * Blank contentHtml reads as null, mirroring insertQuickNote.
 */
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

/**
 * A NULL color falls back to the same default the migration writes, and position is narrowed from
 * Long to Int.
 */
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
 * Maps rows from the contentPage and trashSearchPage queries. The excerpt is stripped of tags and
 * cut to 320 characters, and kind is CLIP only for the literal 'clip'. createdAt and updatedAt
 * fall back to the timestamp column.
 */
internal fun Cursor.toContentSummary() = ContentItem(
    id = string("id").orEmpty(),
    kind = if (string("kind") == "clip") ContentKind.CLIP else ContentKind.NOTE,
    title = string("title").orEmpty(),
    excerpt = string("excerpt").orEmpty().htmlText().take(320),
    contentHtml = "",
    source = string("source"),
    tags = string("tags").toTags(),
    category = string("category"),
    timestamp = longOrNull("timestamp") ?: 0L,
    createdAt = longOrNull("createdAt") ?: longOrNull("timestamp") ?: 0L,
    updatedAt = longOrNull("updatedAt") ?: longOrNull("timestamp") ?: 0L,
    starred = (longOrNull("starred") ?: 0L) != 0L,
    ord = longOrNull("ord"),
    url = string("url"),
    needsRecapture = toCaptureReport(string("captureReport")) == null,
    deletedAt = longOrNull("deletedAt"),
    author = string("author"),
    publishedAt = longOrNull("publishedAt")
)

/**
 * Builds the full clip view. The excerpt comes from preferredClipExcerpt, createdAt from savedAt,
 * and the list timestamp from updatedAt.
 */
internal fun Clip.toContentItem(annotations: List<AnnotationRecord>) = ContentItem(
    id = id,
    kind = ContentKind.CLIP,
    title = title,
    excerpt = preferredClipExcerpt(content, title, excerpt),
    contentHtml = content,
    source = source,
    tags = tags,
    category = category,
    timestamp = updatedAt,
    createdAt = savedAt,
    updatedAt = updatedAt,
    starred = starred,
    ord = ord,
    url = url,
    needsRecapture = captureReport == null,
    memo = memo,
    annotations = annotations,
    deletedAt = deletedAt,
    author = author,
    publishedAt = publishedAt
)

/**
 * A note's excerpt is its tag-stripped body cut to 180 characters, without preferredClipExcerpt's
 * paragraph rules.
 */
internal fun Note.toContentItem() = ContentItem(
    id = id,
    kind = ContentKind.NOTE,
    title = title,
    excerpt = body.htmlText().take(180),
    contentHtml = body,
    source = null,
    tags = tags,
    category = category,
    timestamp = updatedAt,
    createdAt = createdAt,
    updatedAt = updatedAt,
    starred = starred,
    ord = ord,
    deletedAt = deletedAt
)

/**
 * Serialises through org.json, which escapes quotes and backslashes inside tags. The tag LIKE
 * patterns above match this quoted form.
 */
fun List<String>.toJson(): String = JSONArray(this).toString()

/**
 * Null reads as an empty array, and unparseable JSON gives an empty list. optString turns
 * non-string elements into text, and blank entries are dropped: ["a", 2, " "] gives ["a", "2"].
 */
fun String?.toTags(): List<String> =
    runCatching {
        val array = JSONArray(this ?: "[]")
        (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
    }.getOrDefault(emptyList())

// Strips tags and collapses whitespace.
private fun String.htmlText(): String =
    replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()

/**
 * Builds a plain-text preview from clip HTML. Paragraphs outside figures, tables, code and
 * navigation are kept when they have at least 8 characters, differ from the title and are not
 * counter lines. If none remain, the body text minus headings, lists and similar blocks is used
 * instead. Long text is then cut at a sentence end, at a space, or at the limit.
 */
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
    val text = document.body().select("p")
        .filter { paragraph -> paragraph.closest("figure,figcaption,table,pre,code,nav") == null }
        .map { it.text().replace(Regex("\\s+"), " ").trim() }
        .filter { it.length >= 8 && !it.equals(normalizedTitle, ignoreCase = true) }
        .filterNot(metadataLine::containsMatchIn)
        .joinToString(" ")
        .ifBlank {
            // Removing these elements changes document, which is used again only for the text read
            // on the next line.
            document.body().select("h1,h2,h3,h4,h5,h6,nav,ul,ol,table,pre,figure,figcaption").remove()
            document.body().text().replace(Regex("\\s+"), " ").trim()
        }
    // The stored excerpt is used only when the HTML yields no text at all.
    if (text.isBlank()) return storedExcerpt.orEmpty()
    if (text.length <= limit) return text
    // Takes limit + 1 characters, so punctuation sitting exactly at the limit can still be the cut
    // point.
    val search = text.take(limit + 1)
    val sentenceEnd = search.lastIndexOfAny(charArrayOf('。', '！', '？', '.', '!', '?'))
    // With limit 180, a sentence end at index 99 or later (0.55 × 180) ends the excerpt there,
    // keeping the punctuation and adding no ellipsis.
    if (sentenceEnd >= limit * 0.55) return search.take(sentenceEnd + 1).trim()
    val wordBoundary = search.lastIndexOf(' ')
    // Otherwise the cut falls at a space at index 126 or later (0.7 × 180), or else at a hard
    // limit of 180, and an ellipsis is appended in both cases.
    val end = if (wordBoundary >= limit * 0.7) wordBoundary else limit
    return search.take(end).trim() + "…"
}
