/*
 * Stores image bytes as content-addressed files under the app's files directory and keeps their
 * metadata, their links to clips and notes, and their per-target upload progress in SQLite tables.
 * Bytes enter through persist, restore or cacheRemote, which all hash with SHA-256, write the file
 * once and upsert an assets row. syncContentAssets, rebuildContentAssets and the repair pass turn
 * moji-asset URLs found in clip and note text into content_assets rows. When those rows are
 * replaced or removed, deleteIfOrphaned runs after the transaction and drops the metadata and the
 * file once no relation is left. The upload queries select referenced, not-yet-uploaded assets and
 * skip any asset still inside its failure backoff window.
 */
package com.dorralin.moji.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.Locale

class ContentAssetStore(
    context: Context,
    private val database: MojiDatabase,
) {
    /**
     * Files live under filesDir/moji-assets, sharded by the first two hash characters (see
     * fileFor); the application context is used when available, and the given context otherwise.
     */
    private val root = File((context.applicationContext ?: context).filesDir, "moji-assets")
    /**
     * Per-instance flag so the repair scan runs once per process unless forced; it is read and
     * written only inside the synchronized repair method.
     */
    private var contentAssetRefsRepaired = false

    fun rootDirectory(): File = root

    fun persist(
        bytes: ByteArray,
        mime: String,
        sourceUrl: String?,
        role: String,
    ): ContentAssetRef? {
        // Rejects empty input and anything above MAX_IMAGE_BYTES before hashing; an unsupported
        // MIME also returns null, so nothing is written for either.
        if (!isStorableAssetSize(bytes.size)) return null
        val ext = extensionForMime(mime) ?: return null
        val hash = sha256(bytes)
        // Writing the file before the metadata row means a row never points at a file this call
        // failed to create; write is a no-op when the file already exists.
        write(hash, ext, bytes)
        val now = System.currentTimeMillis()
        // Insert-ignore keeps the original createdAt of an already known hash, and the following
        // update only refreshes lastSeenAt, so repeated saves of the same image share one row.
        database.write { db ->
            db.insertWithOnConflict("assets", null, ContentValues().apply {
                put("hash", hash)
                put("mime", mime)
                put("ext", ext)
                put("size", bytes.size)
                put("createdAt", now)
                put("lastSeenAt", now)
            }, SQLiteDatabase.CONFLICT_IGNORE)
            db.update("assets", ContentValues().apply {
                put("lastSeenAt", now)
            }, "hash = ?", arrayOf(hash))
        }
        return ContentAssetRef(hash, mime, ext, bytes.size.toLong(), assetUrl(hash, ext), role, sourceUrl)
    }

    fun restore(hash: String, ext: String, bytes: ByteArray, mime: String, sourceUrl: String? = null): ContentAssetRef? {
        // Unlike persist, the caller supplies hash and ext, so the hash format is checked and then
        // recomputed from the bytes; a mismatch returns null before anything is written.
        if (!HASH.matches(hash)) return null
        if (!isStorableAssetSize(bytes.size)) return null
        if (sha256(bytes) != hash) return null
        // The extension is lowercased, stripped to letters and digits and cut to 8 characters,
        // e.g. "JPG!" becomes "jpg"; an all-punctuation extension becomes blank and is rejected.
        val safeExt = ext.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }.take(8)
        if (safeExt.isBlank()) return null
        write(hash, safeExt, bytes)
        val now = System.currentTimeMillis()
        // CONFLICT_REPLACE overwrites any existing row, so restored metadata and createdAt replace
        // what was stored for this hash.
        database.write { db ->
            db.insertWithOnConflict("assets", null, ContentValues().apply {
                put("hash", hash)
                put("mime", mime)
                put("ext", safeExt)
                put("size", bytes.size)
                put("createdAt", now)
                put("lastSeenAt", now)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
        return ContentAssetRef(hash, mime, safeExt, bytes.size.toLong(), assetUrl(hash, safeExt), "content", sourceUrl)
    }

    fun read(assetUrl: String): Pair<String, ByteArray>? {
        // Only a string that is exactly one asset URL is accepted; the hash and extension are its
        // two capture groups.
        val match = ASSET_URL.matchEntire(assetUrl) ?: return null
        val hash = match.groupValues[1]
        val ext = match.groupValues[2]
        val file = fileFor(hash, ext)
        if (!file.isFile) return null
        // The stored MIME is preferred; when no assets row exists the MIME is derived from the URL
        // extension, so an orphan file is still readable.
        val mime = database.read { db ->
            db.query("assets", arrayOf("mime"), "hash = ?", arrayOf(hash), null, null, null, "1").use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else mimeForExtension(ext)
            }
        }
        return mime to file.readBytes()
    }

    /** Cache a remote hash-addressed file without re-dictating its download MIME to local state. */
    fun cacheRemote(hash: String, ext: String, mime: String, bytes: ByteArray, remoteTarget: String): Pair<String, ByteArray>? {
        // Verifies the hash format and the content hash before the size check; any failure returns
        // null with no file or row written.
        if (!HASH.matches(hash)) return null
        if (sha256(bytes) != hash) return null
        if (!isStorableAssetSize(bytes.size)) return null
        val existing = database.read { db ->
            db.query("assets", arrayOf("mime", "ext", "size"), "hash = ?", arrayOf(hash), null, null, null, "1")
                .use { cursor -> if (cursor.moveToFirst()) Triple(cursor.getString(0), cursor.getString(1), cursor.getLong(2)) else null }
        }
        var effectiveMime = mime
        // With no local row the remote extension is used; when assetMetadataConflicts reports a
        // difference, the local MIME and extension win unless they are blank, so local state is
        // not rewritten by the download.
        val effectiveExt = if (existing == null) ext else {
            val (storedMime, storedExt, storedSize) = existing
            if (assetMetadataConflicts(storedMime, storedExt, storedSize, mime, ext, bytes.size.toLong())) {
                Log.w("MojiAsset", "图片资源元数据差异 ${hash.take(12)}：本地 ${existing.first}/${existing.second}/${existing.third}，远端 $mime/$ext/${bytes.size}")
                effectiveMime = storedMime.ifBlank { mime }
                // This value becomes effectiveExt; effectiveMime was set on the line above as a
                // side effect.
                storedExt.ifBlank { ext }
            } else {
                ext
            }
        }
        write(hash, effectiveExt, bytes)
        val now = System.currentTimeMillis()
        // The upload-state row marks the hash as already present on remoteTarget, since the bytes
        // came from there, which keeps it out of pendingAssetRefs.
        database.write { db ->
            db.insertWithOnConflict("assets", null, ContentValues().apply {
                put("hash", hash); put("mime", effectiveMime); put("ext", effectiveExt); put("size", bytes.size); put("createdAt", now); put("lastSeenAt", now)
            }, SQLiteDatabase.CONFLICT_IGNORE)
            db.insertWithOnConflict("asset_upload_state", null, ContentValues().apply {
                put("remoteTarget", remoteTarget); put("hash", hash); put("uploadedAt", now)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
        return effectiveMime to bytes
    }

    /**
     * Scans the HTML for every asset URL and rebuilds this content's relations from the assets
     * table, deduplicating by hash only, so the first extension seen for a hash is kept.
     */
    fun syncContentAssets(contentType: String, contentId: String, html: String): List<ContentAssetRef> {
        val refs = mutableListOf<ContentAssetRef>()
        var missingMetadata = false
        for (match in ASSET_URL.findAll(html)) {
            val hash = match.groupValues[1]
            val ext = match.groupValues[2]
            val metadata = database.read { db ->
                db.query("assets", arrayOf("mime", "size"), "hash = ?", arrayOf(hash), null, null, null, "1").use { cursor ->
                    if (cursor.moveToFirst()) {
                        cursor.getString(0) to cursor.getLong(1)
                    } else {
                        null
                    }
                }
            }
            // One unknown hash marks the whole sync incomplete; the loop continues but nothing is
            // replaced afterwards.
            if (metadata == null) {
                missingMetadata = true
                continue
            }
            if (refs.any { it.hash == hash }) continue
            refs += ContentAssetRef(hash, metadata.first, ext, metadata.second, assetUrl(hash, ext), "content", null)
        }
        // Returning before replaceContentAssets leaves the existing relations untouched when any
        // referenced asset has no metadata.
        if (missingMetadata) return emptyList()
        replaceContentAssets(contentType, contentId, refs)
        return refs
    }

    fun replaceContentAssets(contentType: String, contentId: String, assets: List<ContentAssetRef>) {
        // The relation swap runs in one transaction; the returned set holds hashes this content
        // referenced before but not any more.
        val deletionCandidates = database.write { db ->
            db.beginTransaction()
            try {
                val candidates = replaceContentAssetsInTransaction(db, contentType, contentId, assets)
                db.setTransactionSuccessful()
                candidates
            } finally {
                db.endTransaction()
            }
        }
        // 事务结束后再删除不再被引用的资源文件。
        deletionCandidates.forEach(::deleteIfOrphaned)
    }

    /**
     * 只把“正文已有、content_assets 缺失”的关系补回，绝不删除既有关系。
     */
    @Synchronized
    fun repairMissingContentAssetRefs(force: Boolean = false): ContentAssetRepairReport {
        // Without force a second call in the same process returns a zero report and skips the
        // scan.
        if (!force && contentAssetRefsRepaired) return ContentAssetRepairReport(0, 0)
        val report = database.write { db ->
            db.beginTransaction()
            try {
                repairMissingContentAssetRefsInTransaction(db).also { db.setTransactionSuccessful() }
            } finally {
                db.endTransaction()
            }
        }
        // 只有事务提交成功后才标记完成；否则进程仍存活时也必须允许立即重试。
        contentAssetRefsRepaired = true
        return report
    }

    internal fun repairMissingContentAssetRefsInTransaction(db: SQLiteDatabase): ContentAssetRepairReport {
        // inserted counts new relation rows; invalid counts text fields that contained at least
        // one asset URL with no metadata row, counted once per field.
        var inserted = 0; var invalid = 0
        db.query("clips", arrayOf("id", "content", "cover", "favicon"), "deletedAt IS NULL", null, null, null, "id ASC").use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)
                val refs = mutableListOf<ContentAssetRef>()
                // Unresolvable URLs still let the resolvable ones in the same field be added,
                // because repair only adds missing links.
                if (!collectAssetRefs(db, cursor.getString(1) ?: "", "content", refs)) invalid++
                cursor.getString(2)?.let { if (!collectAssetRef(db, it, "cover", refs)) invalid++ }
                cursor.getString(3)?.let { if (!collectAssetRef(db, it, "favicon", refs)) invalid++ }
                inserted += insertMissingContentAssetRefs(db, "clip", id, refs)
            }
        }
        db.query("notes", arrayOf("id", "body"), "deletedAt IS NULL", null, null, null, "id ASC").use { cursor ->
            while (cursor.moveToNext()) {
                val refs = mutableListOf<ContentAssetRef>()
                if (!collectAssetRefs(db, cursor.getString(1) ?: "", "content", refs)) invalid++
                inserted += insertMissingContentAssetRefs(db, "note", cursor.getString(0), refs)
            }
        }
        return ContentAssetRepairReport(inserted, invalid)
    }

    /**
     * Adds only the hash and role pairs not already linked to this content, and returns how many
     * rows were actually inserted.
     */
    private fun insertMissingContentAssetRefs(
        db: SQLiteDatabase,
        contentType: String,
        contentId: String,
        refs: List<ContentAssetRef>,
    ): Int {
        if (refs.isEmpty()) return 0
        // Existing links are keyed as "hash:role", so the same hash may be linked once as content
        // and once as cover.
        val existing = db.query(
            "content_assets", arrayOf("assetHash", "role"), "contentType = ? AND contentId = ?",
            arrayOf(contentType, contentId), null, null, null,
        ).use { cursor ->
            buildSet { while (cursor.moveToNext()) add("${cursor.getString(0)}:${cursor.getString(1)}") }
        }.toMutableSet()
        val now = System.currentTimeMillis()
        var inserted = 0
        refs.distinctBy { "${it.hash}:${it.role}" }.forEach { ref ->
            if (!existing.add("${ref.hash}:${ref.role}")) return@forEach
            val rowId = db.insertWithOnConflict("content_assets", null, ContentValues().apply {
                put("contentType", contentType)
                put("contentId", contentId)
                put("assetHash", ref.hash)
                put("role", ref.role)
                put("sourceUrl", ref.sourceUrl)
                put("createdAt", now)
            }, SQLiteDatabase.CONFLICT_IGNORE)
            // An ignored conflict returns -1 and is not counted.
            if (rowId != -1L) inserted++
        }
        return inserted
    }

    /**
     * 在调用方当前事务内重建内容引用。
     * 存在无法解析的引用时什么也不改动，直接返回空集。
     */
    fun rebuildContentAssets(db: SQLiteDatabase, contentType: String, contentId: String): Set<String> {
        // Runs inside the caller's transaction and returns the hashes dropped from this content;
        // the caller is left to pass them to file cleanup.
        val refs = mutableListOf<ContentAssetRef>()
        var complete = true
        // When the clip or note row is missing, complete stays true and refs stays empty, so every
        // relation for that id is removed.
        when (contentType) {
            "clip" -> db.query("clips", arrayOf("content", "cover", "favicon"), "id = ?", arrayOf(contentId), null, null, null, "1").use { cursor ->
                if (!cursor.moveToFirst()) return@use
                complete = collectAssetRefs(db, cursor.getString(0) ?: "", "content", refs)
                // collectAssetRef is on the left of the && so it always runs and still collects
                // the cover even after the body was incomplete.
                cursor.getString(1)?.let { complete = collectAssetRef(db, it, "cover", refs) && complete }
                cursor.getString(2)?.let { complete = collectAssetRef(db, it, "favicon", refs) && complete }
            }
            "note" -> db.query("notes", arrayOf("body"), "id = ?", arrayOf(contentId), null, null, null, "1").use { cursor ->
                if (cursor.moveToFirst()) complete = collectAssetRefs(db, cursor.getString(0) ?: "", "content", refs)
            }
            else -> return emptySet()
        }
        // Any unresolved reference leaves existing relations untouched and returns an empty set.
        if (!complete) return emptySet()
        return replaceContentAssetsInTransaction(db, contentType, contentId, refs)
    }

    /** Deletes a hash-addressed cache file only if the metadata row is already absent. */
    fun deleteFileIfMetadataMissing(hash: String, ext: String): Boolean {
        // Rows are checked first, so a file still backed by an assets row is never removed here.
        if (!HASH.matches(hash) || ext.isBlank()) return false
        val metadataExists = database.read { db ->
            db.query("assets", arrayOf("hash"), "hash = ?", arrayOf(hash), null, null, null, "1").use { it.moveToFirst() }
        }
        if (metadataExists) return false
        val file = fileFor(hash, ext)
        val deleted = file.delete()
        // Removes the two-character shard directory once it holds no more files.
        if (deleted) file.parentFile?.takeIf { it.list().isNullOrEmpty() }?.delete()
        return deleted
    }

    private fun replaceContentAssetsInTransaction(
        db: SQLiteDatabase,
        contentType: String,
        contentId: String,
        assets: List<ContentAssetRef>,
    ): Set<String> {
        // next keeps insertion order; previous is every hash linked to this content before the
        // delete.
        val next = assets.mapTo(linkedSetOf()) { it.hash }
        val previous = db.query(
            "content_assets", arrayOf("assetHash"), "contentType = ? AND contentId = ?",
            arrayOf(contentType, contentId), null, null, null,
        ).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } }
        // All old links are deleted and reinserted, so roles or source URLs that changed are
        // replaced rather than merged.
        db.delete("content_assets", "contentType = ? AND contentId = ?", arrayOf(contentType, contentId))
        val now = System.currentTimeMillis()
        // Duplicates are removed by hash, role and source URL together.
        assets.distinctBy { Triple(it.hash, it.role, it.sourceUrl) }.forEach { asset ->
            db.insertWithOnConflict("content_assets", null, ContentValues().apply {
                put("contentType", contentType)
                put("contentId", contentId)
                put("assetHash", asset.hash)
                put("role", asset.role)
                put("sourceUrl", asset.sourceUrl)
                put("createdAt", now)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
        // Hashes no longer linked, e.g. previous {A, B} and next {B, C} give {A}.
        return previous - next
    }

    private fun collectAssetRefs(
        db: SQLiteDatabase,
        html: String,
        role: String,
        output: MutableList<ContentAssetRef>,
    ): Boolean {
        // Returns false when any URL in the text has no assets row; resolvable ones are still
        // appended, one per hash and role pair.
        var complete = true
        ASSET_URL.findAll(html).forEach { match ->
            val ref = assetRef(db, match.value, role)
            if (ref == null) complete = false
            else if (output.none { it.hash == ref.hash && it.role == ref.role }) output += ref
        }
        return complete
    }

    private fun collectAssetRef(
        db: SQLiteDatabase,
        url: String,
        role: String,
        output: MutableList<ContentAssetRef>,
    ): Boolean {
        // A value that is not an asset URL, such as an external link, counts as complete and adds
        // nothing.
        if (ASSET_URL.matchEntire(url) == null) return true
        val ref = assetRef(db, url, role) ?: return false
        if (output.none { it.hash == ref.hash && it.role == ref.role }) output += ref
        return true
    }

    /**
     * Takes MIME and size from the assets row and returns null when that row is missing; the
     * extension comes from the URL.
     */
    private fun assetRef(db: SQLiteDatabase, url: String, role: String): ContentAssetRef? {
        val match = ASSET_URL.matchEntire(url) ?: return null
        val hash = match.groupValues[1]
        val ext = match.groupValues[2]
        val metadata = db.query("assets", arrayOf("mime", "size"), "hash = ?", arrayOf(hash), null, null, null, "1").use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) to cursor.getLong(1) else null
        } ?: return null
        return ContentAssetRef(hash, metadata.first, ext, metadata.second, assetUrl(hash, ext), role, null)
    }

    /**
     * 排除仍处于失败退避窗口内的资源；占位参数依次为 remoteTarget 与当前时间。
     */
    private fun retryableFailureClause(alias: String): String = """
        NOT EXISTS (
            SELECT 1 FROM asset_upload_failures f
            WHERE f.remoteTarget=? AND f.hash=$alias.hash
              AND f.lastFailedAt > (? - CASE f.failCount
                WHEN 1 THEN $UPLOAD_RETRY_1_MS
                WHEN 2 THEN $UPLOAD_RETRY_2_MS
                WHEN 3 THEN $UPLOAD_RETRY_3_MS
                WHEN 4 THEN $UPLOAD_RETRY_4_MS
                ELSE $UPLOAD_RETRY_5_MS END)
        )
    """.trimIndent()

    /** 仅匹配仍被未删除的剪藏或笔记引用的资源。 */
    private fun activeReferencedAssetClause(alias: String): String = """
        EXISTS (
            SELECT 1 FROM content_assets ca
            WHERE ca.assetHash = $alias.hash AND (
                (ca.contentType = 'clip' AND EXISTS (
                    SELECT 1 FROM clips c WHERE c.id = ca.contentId AND c.deletedAt IS NULL
                ))
                OR
                (ca.contentType = 'note' AND EXISTS (
                    SELECT 1 FROM notes n WHERE n.id = ca.contentId AND n.deletedAt IS NULL
                ))
            )
        )
    """.trimIndent()

    /**
     * Selects up to 8 assets, oldest createdAt first, that have no upload-state row for
     * remoteTarget, are linked to a clip or note whose deletedAt is null, and are not inside their
     * failure backoff window. A failure row is within the window when lastFailedAt is later than
     * now minus the delay for its failCount: with failCount 2 and a failure 3 minutes ago, the
     * window is 5 minutes, so the asset is skipped for 2 more minutes. The arguments bind, in
     * order, the join's remoteTarget, the failure clause's remoteTarget and the current time.
     */
    fun pendingAssetRefs(remoteTarget: String): List<ContentAssetRef> {
        return database.read { db ->
            db.rawQuery(
                "SELECT a.hash,a.mime,a.ext,a.size FROM assets a " +
                    "LEFT JOIN asset_upload_state s ON s.remoteTarget=? AND s.hash=a.hash " +
                    "WHERE s.hash IS NULL AND ${activeReferencedAssetClause("a")} " +
                    "AND ${retryableFailureClause("a")} " +
                    "ORDER BY a.createdAt ASC LIMIT 8",
                arrayOf(remoteTarget, remoteTarget, System.currentTimeMillis().toString()),
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        val hash = cursor.getString(0)
                        val ext = cursor.getString(2)
                        add(ContentAssetRef(hash, cursor.getString(1), ext, cursor.getLong(3), assetUrl(hash, ext), "content", null))
                    }
                }
            }
        }
    }

    /**
     * Same result as pendingAssetRefs.
     */
    fun pendingUploads(remoteTarget: String): List<ContentAssetRef> = pendingAssetRefs(remoteTarget)

    /**
     * Uses the same filters and argument order as pendingAssetRefs but stops at the first match.
     */
    fun hasPendingUploads(remoteTarget: String): Boolean = database.read { db ->
        db.rawQuery(
            "SELECT 1 FROM assets a LEFT JOIN asset_upload_state s ON s.remoteTarget=? AND s.hash=a.hash " +
                "WHERE s.hash IS NULL AND ${activeReferencedAssetClause("a")} " +
                "AND ${retryableFailureClause("a")} LIMIT 1",
            arrayOf(remoteTarget, remoteTarget, System.currentTimeMillis().toString()),
        ).use { it.moveToFirst() }
    }

    /**
     * 按 hash 分页列出待验证的资源，同样排除未被活动内容引用或仍处于退避窗口内的资源。
     */
    fun verificationPage(afterHash: String, remoteTarget: String, limit: Int = 8): List<ContentAssetRef> = database.read { db ->
        require(limit in 1..32)
        // Keyset paging by hash: callers pass the last hash of the previous page; a blank value
        // starts from the beginning, and limit must be 1 to 32.
        val cursorClause = if (afterHash.isBlank()) {
            "${activeReferencedAssetClause("assets")} AND ${retryableFailureClause("assets")}"
        } else {
            "${activeReferencedAssetClause("assets")} AND ${retryableFailureClause("assets")} AND assets.hash > ?"
        }
        db.query(
            "assets",
            arrayOf("hash", "mime", "ext", "size"),
            cursorClause,
            if (afterHash.isBlank()) {
                // Argument order follows the clause text: the failure clause's remoteTarget and
                // current time first, then the afterHash bound.
                arrayOf(remoteTarget, System.currentTimeMillis().toString())
            } else {
                arrayOf(remoteTarget, System.currentTimeMillis().toString(), afterHash)
            },
            null,
            null,
            "hash ASC",
            limit.toString(),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val hash = cursor.getString(0)
                    val ext = cursor.getString(2)
                    add(ContentAssetRef(hash, cursor.getString(1), ext, cursor.getLong(3), assetUrl(hash, ext), "content", null))
                }
            }
        }
    }

    /**
     * Lists assets whose file is absent and which active content still references, either through
     * content_assets or by the hash appearing in clip or note text.
     */
    fun missingLocalAssets(): List<ContentAssetRef> = database.read { db ->
        val activeReferences = db.rawQuery(
            """
            SELECT DISTINCT ca.assetHash
            FROM content_assets ca
            INNER JOIN clips c ON ca.contentType = 'clip' AND c.id = ca.contentId
            WHERE c.deletedAt IS NULL
            UNION
            SELECT DISTINCT ca.assetHash
            FROM content_assets ca
            INNER JOIN notes n ON ca.contentType = 'note' AND n.id = ca.contentId
            WHERE n.deletedAt IS NULL
            """.trimIndent(),
            null,
        ).use { cursor -> buildSet { while (cursor.moveToNext()) cursor.getString(0)?.let(::add) } }
        db.query("assets", arrayOf("hash", "mime", "ext", "size"), null, null, null, null, "hash ASC")
            .use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        val ref = ContentAssetRef(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), assetUrl(cursor.getString(0), cursor.getString(2)), "content", null)
                        // The in-memory set is checked first; the per-hash text search runs only
                        // for assets with no active relation row.
                        if (!fileFor(ref.hash, ref.ext).isFile && (ref.hash in activeReferences || referencedByActiveContent(db, ref.hash))) add(ref)
                    }
                }
            }
    }

    /** 在 content_assets 缺少关系时，直接在未删除的正文、封面与图标中查找该 hash。 */
    private fun referencedByActiveContent(db: SQLiteDatabase, hash: String): Boolean {
        // Finds the 64-character hash as a plain substring of any clip content, cover or favicon,
        // or any note body, where deletedAt is null; NULL columns are treated as empty text.
        db.rawQuery(
            "SELECT 1 FROM clips WHERE deletedAt IS NULL AND (instr(COALESCE(content, ''), ?) > 0 OR instr(COALESCE(cover, ''), ?) > 0 OR instr(COALESCE(favicon, ''), ?) > 0) LIMIT 1",
            arrayOf(hash, hash, hash),
        ).use { cursor ->
            if (cursor.moveToFirst()) return true
        }
        db.rawQuery(
            "SELECT 1 FROM notes WHERE deletedAt IS NULL AND instr(COALESCE(body, ''), ?) > 0 LIMIT 1",
            arrayOf(hash),
        ).use { cursor -> return cursor.moveToFirst() }
    }

    /**
     * Returns null when the file is absent.
     */
    fun readBytes(asset: ContentAssetRef): ByteArray? = fileFor(asset.hash, asset.ext).takeIf(File::isFile)?.readBytes()

    fun recordUploadFailure(remoteTarget: String, hash: String, message: String) {
        // Reads the current failCount and writes count + 1 with CONFLICT_REPLACE, so the first
        // failure stores 1; counts of 5 and above all use the 6-hour window.
        database.write { db ->
            val count = db.query("asset_upload_failures", arrayOf("failCount"), "remoteTarget = ? AND hash = ?", arrayOf(remoteTarget, hash), null, null, null, "1")
                .use { if (it.moveToFirst()) it.getInt(0) else 0 }
            db.insertWithOnConflict("asset_upload_failures", null, ContentValues().apply {
                put("remoteTarget", remoteTarget)
                put("hash", hash)
                put("failCount", count + 1)
                // The error text is stored truncated to 200 characters.
                put("lastError", message.take(200))
                put("lastFailedAt", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    fun clearUploadFailure(remoteTarget: String, hash: String) {
        database.write { db ->
            db.delete("asset_upload_failures", "remoteTarget = ? AND hash = ?", arrayOf(remoteTarget, hash))
        }
    }

    fun markUploaded(remoteTarget: String, hash: String) {
        database.write { db ->
            db.insertWithOnConflict("asset_upload_state", null, ContentValues().apply {
                put("remoteTarget", remoteTarget)
                put("hash", hash)
                put("uploadedAt", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Removes all of this content's links in one transaction, then returns only the hashes whose
     * metadata deleteIfOrphaned actually removed.
     */
    fun removeContentAssets(contentType: String, contentId: String): List<String> {
        val candidates = database.write { db ->
            db.beginTransaction()
            try {
                val hashes = db.query("content_assets", arrayOf("assetHash"), "contentType = ? AND contentId = ?", arrayOf(contentType, contentId), null, null, null).use { c ->
                    buildSet { while (c.moveToNext()) add(c.getString(0)) }
                }
                db.delete("content_assets", "contentType = ? AND contentId = ?", arrayOf(contentType, contentId))
                db.setTransactionSuccessful()
                hashes
            } finally {
                db.endTransaction()
            }
        }
        return candidates.filter(::deleteIfOrphaned)
    }

    fun cleanupUnreferenced(hash: String): Boolean = deleteIfOrphaned(hash)

    /**
     * The database part runs first; local files are removed only when the hash is well formed, and
     * then every file in its shard whose name starts with the hash and a dot, whatever its
     * extension.
     */
    fun discardUnavailableAsset(hash: String): UnavailableAssetRepair {
        val report = database.discardUnavailableAsset(hash)
        if (HASH.matches(hash)) {
            val directory = File(root, hash.take(2))
            directory.listFiles { file -> file.isFile && file.name.startsWith("$hash.") }?.forEach(File::delete)
            if (directory.list().isNullOrEmpty()) directory.delete()
        }
        return report
    }

    /**
     * Returns false while any content_assets row still links the hash or when no assets row
     * exists; otherwise it deletes upload state, failures and metadata together, then the file.
     */
    private fun deleteIfOrphaned(hash: String): Boolean {
        val ext = database.write { db ->
            val referenced = db.rawQuery("SELECT 1 FROM content_assets WHERE assetHash = ? LIMIT 1", arrayOf(hash)).use { it.moveToFirst() }
            if (referenced) return@write null
            val ext = db.query("assets", arrayOf("ext"), "hash = ?", arrayOf(hash), null, null, null, "1").use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
            db.delete("asset_upload_state", "hash = ?", arrayOf(hash))
            db.delete("asset_upload_failures", "hash = ?", arrayOf(hash))
            db.delete("assets", "hash = ?", arrayOf(hash))
            ext
        } ?: return false
        val file = fileFor(hash, ext)
        // Returns true once the metadata is gone, whether or not a file was there to delete.
        if (file.delete()) file.parentFile?.takeIf { it.list().isNullOrEmpty() }?.delete()
        return true
    }

    /**
     * The file name is derived from the content hash, so an existing file is taken to hold the
     * same bytes and is not rewritten.
     */
    private fun write(hash: String, ext: String, bytes: ByteArray) {
        val file = fileFor(hash, ext)
        if (file.isFile) return
        file.parentFile?.mkdirs()
        // Bytes go to a uniquely named temp file first and are then renamed into place, so a
        // reader does not see a partly written target; when rename fails they are copied and the
        // temp file is removed.
        val tmp = File(file.parentFile, "${file.name}.${System.nanoTime()}.tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * A hash starting "ab" with ext "png" maps to moji-assets/ab/<hash>.png.
     */
    private fun fileFor(hash: String, ext: String) = File(File(root, hash.take(2)), "$hash.$ext")

    companion object {
        // 8 * 1024 * 1024 = 8,388,608 bytes, the largest size isStorableAssetSize allows.
        const val MAX_IMAGE_BYTES = 8 * 1024 * 1024
        const val MAX_UPLOAD_FAILURES = 5
        // Backoff delays by failure count: 1, 5, 15 and 60 minutes, then 6 hours for a fifth or
        // later failure.
        const val UPLOAD_RETRY_1_MS = 60_000L
        const val UPLOAD_RETRY_2_MS = 5 * 60_000L
        const val UPLOAD_RETRY_3_MS = 15 * 60_000L
        const val UPLOAD_RETRY_4_MS = 60 * 60_000L
        const val UPLOAD_RETRY_5_MS = 6 * 60 * 60_000L
        private val HASH = Regex("^[a-f0-9]{64}$")
        // Not anchored, so findAll can locate asset URLs inside HTML; the extension group takes
        // every following lowercase letter or digit.
        private val ASSET_URL = Regex("""moji-asset://asset/([a-f0-9]{64})\.([a-z0-9]+)""")

        fun assetUrl(hash: String, ext: String): String = "moji-asset://asset/$hash.$ext"

        // Zero bytes is rejected; the range is 1 to MAX_IMAGE_BYTES inclusive.
        internal fun isStorableAssetSize(size: Int): Boolean = size in 1..MAX_IMAGE_BYTES

        // Produces 64 lowercase hex characters, the form HASH and ASSET_URL expect.
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        // Parameters after ';' are dropped and case is ignored, so "image/JPEG; charset=binary"
        // maps to "jpg"; any type not listed returns null and persist refuses it.
        fun extensionForMime(mime: String): String? = when (mime.lowercase(Locale.ROOT).substringBefore(';')) {
            "image/png" -> "png"
            "image/jpeg" -> "jpg"
            "image/gif" -> "gif"
            "image/webp" -> "webp"
            "image/avif" -> "avif"
            "image/bmp" -> "bmp"
            "image/x-icon", "image/vnd.microsoft.icon" -> "ico"
            else -> null
        }

        // Fallback for read when no metadata row exists; unknown extensions give
        // application/octet-stream.
        fun mimeForExtension(ext: String): String = when (ext.lowercase(Locale.ROOT)) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "avif" -> "image/avif"
            "bmp" -> "image/bmp"
            "ico" -> "image/x-icon"
            else -> "application/octet-stream"
        }

    }
}
