/*
 * The repository behind the view model (local content, quick notes, organisation, trash,
 * annotations, assets and search), then small shared helpers: HTML escaping, a check for whether a
 * note or color holds annotation content, a clip edit time that always moves forward, and the
 * comparators that sort search hits in loadContent.
 */
package com.dorralin.moji.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MojiRepository(context: Context) {
    /**
     * Volatile so that a flag cleared by invalidateSearchIndex on one thread is seen by the
     * unlocked fast-path read in ensureSearchIndex on another.
     */
    @Volatile
    private var searchIndexReady = false// 正文搜索索引仍对应数据库快照时才能服务查询，内容变更必须立即失效。
    /** Counts invalidations, so a rebuild that raced one does not mark the index current. */
    @Volatile
    private var searchIndexGeneration = 0L
    val database = MojiDatabase(context.applicationContext)
    private val preferences = SecurePreferences(context.applicationContext)
    internal val assetStore = ContentAssetStore(context.applicationContext, database)
    val webDavSync = WebDavSync(database, preferences, assetStore)
    val account = AccountRepository(context.applicationContext)
    private val readerFonts = ReaderFontStore(context.applicationContext)
    private val clipper = ArticleClipper(context.applicationContext, assetStore)
    private val searchIndex = ContentSearchIndex(context.applicationContext)
    /**
     * Serializes index rebuilds so two callers never run synchronize against the same index at
     * once.
     */
    private val searchIndexLock = Any()

    fun contentItem(kind: ContentKind, id: String): ContentItem? = database.contentItem(kind, id)
    suspend fun loadContentItem(kind: ContentKind, id: String): ContentItem? = withContext(Dispatchers.IO) { database.contentItem(kind, id) }
    suspend fun loadActiveClipReference(id: String): ContentItem? = withContext(Dispatchers.IO) { database.activeClipReferenceItem(id) }
    suspend fun contentCategories(): List<String> = withContext(Dispatchers.IO) { database.contentCategories() }
    suspend fun contentTags(): List<String> = withContext(Dispatchers.IO) { database.contentTags() }
    suspend fun contentCollectionCounts(): ContentCollectionCounts = withContext(Dispatchers.IO) { database.contentCollectionCounts() }
    fun canWrite(): Boolean = account.snapshot().writeAccess
    /**
     * Bumps updatedAt through nextClipUpdatedAt and journals the clip, so annotation changes also
     * mark their clip changed. Returns null for an unknown clip; callers ignore the result.
     */
    private fun touchClip(clipId: String, at: Long = System.currentTimeMillis()): Clip? {
        val clip = database.getClip(clipId) ?: return null
        val updated = clip.copy(updatedAt = nextClipUpdatedAt(clip.savedAt, clip.updatedAt, at))
        database.insertClip(updated)
        webDavSync.journal().recordClip(updated)
        return updated
    }
    /**
     * Seeds only when clips, notes and quick notes are all empty. first() throws if the starter
     * set has no clips.
     */
    fun ensureStarterContent() {
        if (database.listClips(true).isNotEmpty() || database.listNotes(true).isNotEmpty() || database.listQuickNotes(true).isNotEmpty()) return
        val starter = createAndroidStarterContent()
        starter.clips.forEach(database::insertClip)
        starter.notes.forEach(database::insertNote)
        starter.quickNotes.forEach(database::insertQuickNote)
        val clip = starter.clips.first()
        val marker = "先收藏，再理解，最后写进自己的知识结构。"
        // markerStart stays null when the marker text is not found in the clip content.
        val markerStart = clip.content.indexOf(marker).takeIf { it >= 0 }
        database.insertAnnotation(
            AnnotationRecord(
                id = "starter-android-annotation-guide",
                clipId = clip.id,
                quote = marker,
                note = "这就是墨集的核心工作流：剪藏是入口，整理和输出才是终点。",
                color = "#f5e6a8",
                position = markerStart,
                createdAt = System.currentTimeMillis()
            )
        )
        // Starter rows go straight to the database with no journal entries; the baseline is
        // initialized only after all of them, including the annotation, exist.
        webDavSync.journal().initializeBaseline()
    }
    suspend fun persistEditorImage(bytes: ByteArray, mime: String, sourceUrl: String): ContentAssetRef? = withContext(Dispatchers.IO) {
        assetStore.persist(bytes, mime, sourceUrl, "content")
    }
    fun repairMissingContentAssetRefs(): ContentAssetRepairReport = assetStore.repairMissingContentAssetRefs()
    fun assetRoot(): File = assetStore.rootDirectory()
    fun readerFontFile(id: String): File? = readerFonts.file(id)
    suspend fun importReaderFont(uri: Uri): ImportedReaderFont = withContext(Dispatchers.IO) { readerFonts.import(uri) }
    fun deleteReaderFont(id: String) { readerFonts.delete(id) }

    @Throws(IOException::class)
    fun restoreAsset(hash: String, ext: String, bytes: ByteArray): ContentAssetRef? {
        return assetStore.restore(hash, ext, bytes, mimeForImport(ext))
    }
    fun readAsset(url: String): Pair<String, ByteArray>? = assetStore.read(url)
    fun removeRestoredAsset(hash: String, ext: String): Boolean {
        return assetStore.deleteFileIfMetadataMissing(hash, ext)
    }
    /**
     * The repair and the clearing of pending sync_changes share one transaction, so either both
     * apply or neither does.
     */
    fun prepareAfterManualRestore() {
        try {
            database.write { db ->
                db.beginTransaction()
                try {
                    assetStore.repairMissingContentAssetRefsInTransaction(db)
                    db.delete("sync_changes", null, null)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            // The baseline is initialized only after the transaction has committed.
            webDavSync.journal().initializeBaseline()
        } finally {
            // Sync preferences are reset in finally, so this runs even when the repair or the
            // baseline throws; the exception still propagates.
            preferences.resetSyncForManualRestore()
        }
    }

    suspend fun createNote(
        title: String,
        body: String,
        category: String? = null,
        tags: List<String> = emptyList()
    ): ContentItem = withContext(Dispatchers.IO) {
        val cleanCategory = category.canonicalOrganizationName()
        val cleanTags = tags.canonicalTags()
        // The category is inserted and journaled before the note that refers to it.
        cleanCategory?.let {
            database.insertCategory(it)
            webDavSync.journal().recordCategory(it)
        }
        val now = System.currentTimeMillis()
        val note = Note(
            id = UUID.randomUUID().toString(),
            title = normalizeNoteTitle(title).ifBlank { "新建笔记" },
            body = ContentHtmlSanitizer.sanitize(body, preserveMojiReferences = true),
            tags = cleanTags,
            category = cleanCategory,
            createdAt = now,
            updatedAt = now,
            starred = false,
            ord = null,
            deletedAt = null
        )
        database.insertNote(note)
        // Assets are synced from the sanitized body after the note row exists and are journaled
        // before the note itself.
        assetStore.syncContentAssets("note", note.id, note.body).forEach(webDavSync.journal()::recordAsset)
        webDavSync.journal().recordNote(note)
        invalidateSearchIndex()
        // Returns the stored view read back from the database and throws if the note cannot be
        // read.
        database.contentItem(ContentKind.NOTE, note.id) ?: error("笔记保存失败")
    }

    suspend fun updateNote(
        id: String,
        title: String,
        body: String,
        category: String?,
        tags: List<String>,
        starred: Boolean
    ): ContentItem = withContext(Dispatchers.IO) {
        val existing = database.getNote(id) ?: error("笔记不存在")
        val cleanCategory = category.canonicalOrganizationName()
        val cleanTags = tags.canonicalTags()
        cleanCategory?.let {
            database.insertCategory(it)
            webDavSync.journal().recordCategory(it)
        }
        // copy keeps createdAt, ord and deletedAt from the stored note.
        val note = existing.copy(
            title = normalizeNoteTitle(title).ifBlank { "新建笔记" },
            body = ContentHtmlSanitizer.sanitize(body, preserveMojiReferences = true),
            tags = cleanTags,
            category = cleanCategory,
            updatedAt = System.currentTimeMillis(),
            starred = starred
        )
        database.insertNote(note)
        assetStore.syncContentAssets("note", id, note.body).forEach(webDavSync.journal()::recordAsset)
        webDavSync.journal().recordNote(note)
        invalidateSearchIndex()
        database.contentItem(ContentKind.NOTE, id) ?: error("笔记保存失败")
    }

    suspend fun updateClipDetails(
        id: String,
        title: String,
        memo: String?,
        category: String?,
        tags: List<String>,
        starred: Boolean
    ): ContentItem = withContext(Dispatchers.IO) {
        val clip = database.getClip(id) ?: error("剪藏不存在")
        val cleanCategory = category.canonicalOrganizationName()
        val cleanTags = tags.canonicalTags()
        cleanCategory?.let {
            database.insertCategory(it)
            webDavSync.journal().recordCategory(it)
        }
        val updated = clip.copy(
            title = title.trim().take(500).ifBlank { "无标题" },
            memo = memo?.trim().takeIf { !it.isNullOrBlank() },
            tags = cleanTags,
            category = cleanCategory,
            starred = starred,
            updatedAt = nextClipUpdatedAt(clip.savedAt, clip.updatedAt)
        )
        database.insertClip(updated)
        webDavSync.journal().recordClip(updated)
        invalidateSearchIndex()
        database.contentItem(ContentKind.CLIP, id) ?: error("剪藏保存失败")
    }

    /**
     * Returns how many notes were stored. This can be fewer than inputs.size because duplicate titles
     * are skipped.
     */
    suspend fun importNotes(inputs: List<NoteImportInput>): Int = withContext(Dispatchers.IO) {
        if (inputs.isEmpty()) return@withContext 0
        // Titles are trimmed and lowercased, so "Ideas " and "ideas" collide.
        val usedTitles = database.listNotes().map { it.title.trim().lowercase() }.toMutableSet()
        val imported = mutableListOf<Note>()
        val importedAssets = mutableListOf<ContentAssetRef>()
        inputs.forEach { input ->
            val title = input.title.trim().ifBlank { "导入笔记" }
            val key = title.lowercase()
            // Skip inputs whose title (case-insensitive) already exists or was imported earlier.
            if (!usedTitles.add(key)) return@forEach
            var body = input.body
            val references = mutableListOf<ContentAssetRef>()
            input.assets
                .distinctBy { it.hash }
                .forEach { asset ->
                    val persisted = assetStore.persist(
                        bytes = asset.bytes,
                        mime = asset.mime,
                        sourceUrl = asset.sourcePath,
                        role = "content",
                    )
                    // If persist returns null, the placeholder attribute stays in the body and no
                    // reference is kept.
                    if (persisted != null) {
                        references += persisted
                        // Swaps data-moji-import-asset="h" for src="<persisted url>" before
                        // sanitizing.
                        body = body.replace(
                            "data-moji-import-asset=\"${asset.hash}\"",
                            "src=\"${persisted.url}\"",
                        )
                    }
                }
            val now = System.currentTimeMillis()
            // A createdAt or updatedAt that is zero or negative becomes the import time.
            val note = Note(
                id = UUID.randomUUID().toString(),
                title = normalizeNoteTitle(title),
                body = ContentHtmlSanitizer.sanitize(body, preserveMojiReferences = true),
                tags = canonicalTags(input.tags),
                category = canonicalOrganizationName(input.category),
                createdAt = input.createdAt.takeIf { it > 0 } ?: now,
                updatedAt = input.updatedAt.takeIf { it > 0 } ?: now,
                starred = input.starred,
            )
            // The note and its category commit together, or neither does.
            database.write { db ->
                db.beginTransaction()
                try {
                    database.insertNote(db, note)
                    note.category?.let { category -> database.insertCategory(category) }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            if (references.isNotEmpty()) {
                assetStore.replaceContentAssets("note", note.id, references)
            }
            imported += note
            importedAssets += references
        }
        // Journal entries are written only after every note is stored, with each category before its
        // note.
        imported.forEach { note ->
            note.category?.let { category -> webDavSync.journal().recordCategory(category) }
            webDavSync.journal().recordNote(note)
        }
        val journal = webDavSync.journal()
        importedAssets.forEach { asset -> journal.recordAsset(asset) }
        invalidateSearchIndex()
        imported.size
    }

    /**
     * Example: order [A, B, C, D], moving B with delta 2 gives target 3; removeAt(1) leaves [A, C,
     * D] and add(3, B) appends, giving [A, C, D, B] with ord 0..3. Returns null when the item is
     * not in the manual list or the target falls outside it.
     */
    suspend fun moveContent(item: ContentItem, delta: Int): List<ContentItem>? = withContext(Dispatchers.IO) {
        val all = database.manualContentItems().toMutableList()
        val index = all.indexOfFirst { it.id == item.id && it.kind == item.kind }
        val target = index + delta
        // The range check runs before removal; adding at the old last index is still valid because
        // add accepts an index equal to the shrunken size.
        if (index < 0 || target !in all.indices) return@withContext null
        all.add(target, all.removeAt(index))
        val moved = mutableListOf<Clip>()
        val movedNotes = mutableListOf<Note>()
        // The lambda's index shadows the outer one from here on.
        val next = all.mapIndexed { index, content -> content.copy(ord = index.toLong()) }// 手动顺序直接等于列表中的位置序号。
        database.write { db ->
            db.beginTransaction()
            try {
                // all keeps each item's stored ord in the new order, so comparing it with next
                // finds the rows whose position changed; items with a null ord always differ and
                // are written.
                next.forEachIndexed { index, content ->
                    if (all[index].ord == content.ord) return@forEachIndexed// 顺序未变的条目跳过写入。
                    when (content.kind) {
                        // The full record is read again because the list holds ContentItem values,
                        // not Clip or Note rows.
                        ContentKind.CLIP -> database.getClip(content.id)?.copy(ord = content.ord)?.let { updated -> database.insertClip(updated); moved += updated }
                        ContentKind.NOTE -> database.getNote(content.id)?.copy(ord = content.ord)?.let { updated -> database.insertNote(updated); movedNotes += updated }
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        // Journal entries are written only after the transaction commits, so a rollback leaves
        // nothing recorded.
        moved.forEach(webDavSync.journal()::recordClip)
        movedNotes.forEach(webDavSync.journal()::recordNote)
        invalidateSearchIndex()
        next
    }
    suspend fun createCategory(name: String): String = withContext(Dispatchers.IO) {
        // A name with no canonical form becomes empty, so the require below rejects it.
        val cleanName = name.canonicalOrganizationName().orEmpty()
        require(cleanName.isNotBlank()) { "请输入集目名称" }
        database.insertCategory(cleanName)
        webDavSync.journal().recordCategory(cleanName)
        cleanName
    }

    suspend fun createTag(name: String): String = withContext(Dispatchers.IO) {
        // When canonicalTags yields no tag for the name, it becomes empty and the require rejects it.
        val cleanTag = listOf(name).canonicalTags().firstOrNull().orEmpty()
        require(cleanTag.isNotBlank()) { "请输入标签名称" }
        database.insertTag(cleanTag)
        webDavSync.journal().recordTag(cleanTag)
        cleanTag
    }

    /**
     * Every affected clip and note is journaled, along with the new name and a delete for the old one,
     * so synced copies move over.
     */
    suspend fun renameCategory(oldName: String, newName: String): String = withContext(Dispatchers.IO) {
        val cleanName = newName.canonicalOrganizationName().orEmpty()
        require(cleanName.isNotBlank()) { "请输入集目名称" }
        val (changedClips, changedNotes) = database.renameCategory(oldName, cleanName)
        changedClips.forEach(webDavSync.journal()::recordClip)
        changedNotes.forEach(webDavSync.journal()::recordNote)
        webDavSync.journal().recordCategory(cleanName)
        // The old name is journaled as deleted only when it differs from the canonical new name;
        // otherwise renaming to the same name would delete it.
        if (cleanName != oldName) webDavSync.journal().recordDelete("category", oldName)
        invalidateSearchIndex()
        cleanName
    }

    suspend fun deleteCategory(name: String): Unit = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // Clips and notes are read before the transaction; clips get their timestamp from
        // nextClipUpdatedAt, notes take the plain current time.
        val clips = database.listClips().filter { it.category == name }// 删除分组时把受影响内容移到未分组。
            .map { it.copy(category = null, updatedAt = nextClipUpdatedAt(it.savedAt, it.updatedAt, now)) }
        val notes = database.listNotes().filter { it.category == name }.map { it.copy(category = null, updatedAt = now) }
        database.write { db ->
            db.beginTransaction()
            try {
                // The row updates and the category removal share one transaction.
                clips.forEach(database::insertClip)
                notes.forEach(database::insertNote)
                database.deleteCategory(name)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        clips.forEach(webDavSync.journal()::recordClip)
        notes.forEach(webDavSync.journal()::recordNote)
        webDavSync.journal().recordDelete("category", name)
        invalidateSearchIndex()
    }

    /**
     * Affected clips and notes, the new tag and a delete for the old name are all journaled. This
     * keeps synced copies consistent.
     */
    suspend fun renameTag(oldName: String, newName: String): String = withContext(Dispatchers.IO) {
        val cleanTag = listOf(newName).canonicalTags().firstOrNull().orEmpty()
        require(cleanTag.isNotBlank()) { "请输入标签名称" }
        val (changedClips, changedNotes) = database.renameTag(oldName, cleanTag)
        changedClips.forEach(webDavSync.journal()::recordClip)
        changedNotes.forEach(webDavSync.journal()::recordNote)
        webDavSync.journal().recordTag(cleanTag)
        // Same rule as renameCategory: no delete when the canonical name is unchanged.
        if (cleanTag != oldName) webDavSync.journal().recordDelete("tag", oldName)
        invalidateSearchIndex()
        cleanTag
    }

    suspend fun deleteTag(name: String): Unit = withContext(Dispatchers.IO) {
        val (changedClips, changedNotes) = database.deleteTag(name)
        changedClips.forEach(webDavSync.journal()::recordClip)
        changedNotes.forEach(webDavSync.journal()::recordNote)
        webDavSync.journal().recordDelete("tag", name)
        invalidateSearchIndex()
    }

    suspend fun annotateClip(
        clipId: String,
        quote: String,
        note: String?,
        color: String,
        position: Int?,
        annotationId: String? = null
    ): ContentItem = withContext(Dispatchers.IO) {
        // A caller-supplied annotationId is used as is. Trimming happens here, before the checks
        // below, so a quote of only whitespace is rejected, a blank note becomes null and a blank
        // color is stored as "none".
        val annotation = AnnotationRecord(
            id = annotationId ?: UUID.randomUUID().toString(),
            clipId = clipId,
            quote = quote.trim(),
            position = position,
            note = note?.trim()?.takeIf { it.isNotBlank() },
            color = color.trim().ifBlank { "none" },
            createdAt = System.currentTimeMillis()
        )
        require(annotation.quote.isNotBlank()) { "请先选择正文" }
        require(hasAnnotationContent(annotation.note, annotation.color)) { "请先添加批注内容或选择高亮颜色" }
        database.insertAnnotation(annotation)
        webDavSync.journal().recordAnnotation(annotation)
        touchClip(clipId)
        database.contentItem(ContentKind.CLIP, clipId) ?: error("剪藏不存在")
    }

    suspend fun updateAnnotation(clipId: String, annotationId: String, note: String?, color: String): ContentItem = withContext(Dispatchers.IO) {
        val existing = database.getAnnotation(annotationId) ?: error("批注不存在")
        val updated = existing.copy(
            note = note?.trim()?.takeIf { it.isNotBlank() },
            color = color.trim().ifBlank { "none" }
        )
        // When hasAnnotationContent rejects the cleaned note and color, the annotation is deleted
        // and journaled as a delete instead of being saved.
        if (hasAnnotationContent(updated.note, updated.color)) {
            database.updateAnnotation(updated)
            webDavSync.journal().recordAnnotation(updated)
        } else {
            database.deleteAnnotation(annotationId)
            webDavSync.journal().recordDelete("annotation", annotationId)
        }
        touchClip(clipId)
        database.contentItem(ContentKind.CLIP, clipId) ?: error("剪藏不存在")
    }

    suspend fun deleteAnnotation(clipId: String, annotationId: String): ContentItem = withContext(Dispatchers.IO) {
        database.deleteAnnotation(annotationId)
        webDavSync.journal().recordDelete("annotation", annotationId)
        touchClip(clipId)
        database.contentItem(ContentKind.CLIP, clipId) ?: error("剪藏不存在")
    }

    suspend fun restoreContent(kind: ContentKind, id: String): ContentItem? = withContext(Dispatchers.IO) {
        // The journal and the search index are touched only when the restore returned an item.
        database.restoreContent(kind, id)?.also {
            if (kind == ContentKind.CLIP) {
                database.getClip(id)?.let(webDavSync.journal()::recordClip)
            } else {
                database.getNote(id)?.let(webDavSync.journal()::recordNote)
            }
            invalidateSearchIndex()
        }
    }
    suspend fun restoreQuickNote(id: String): QuickNote? = withContext(Dispatchers.IO) {
        database.restoreQuickNote(id)?.also(webDavSync.journal()::recordQuickNote)
    }
    /**
     * Ids that restore nothing are skipped and not journaled, so the result can be shorter than ids.
     */
    suspend fun restoreQuickNotes(ids: Collection<String>): List<QuickNote> = withContext(Dispatchers.IO) {
        ids.mapNotNull { id -> database.restoreQuickNote(id)?.also(webDavSync.journal()::recordQuickNote) }
    }

    suspend fun emptyTrash(): Unit = withContext(Dispatchers.IO) {
        val (clips, notes) = database.emptyTrash()
        // Each purged item's assets are removed and their hashes journaled as deletes.
        clips.forEach { item ->
            assetStore.removeContentAssets("clip", item.id).forEach { assetHash -> webDavSync.journal().recordDelete("asset", assetHash) }
            webDavSync.journal().recordDelete("clip", item.id)
        }
        notes.forEach { item ->
            assetStore.removeContentAssets("note", item.id).forEach { assetHash -> webDavSync.journal().recordDelete("asset", assetHash) }
            webDavSync.journal().recordDelete("note", item.id)
        }
        invalidateSearchIndex()
    }

    suspend fun appendClipReference(noteId: String, referenceHtml: String): ContentItem = withContext(Dispatchers.IO) {
        val note = database.getNote(noteId) ?: error("笔记不存在")
        updateNote(
            id = noteId,
            title = note.title,
            body = note.body + referenceHtml,
            category = note.category,
            tags = note.tags,
            starred = note.starred
        )
    }

    suspend fun updateContentMetadata(
        kind: ContentKind,
        id: String,
        category: String?,
        tags: List<String>,
        starred: Boolean
    ): ContentItem = withContext(Dispatchers.IO) {
        val cleanCategory = category.canonicalOrganizationName()
        val cleanTags = tags.canonicalTags()
        cleanCategory?.let {
            database.insertCategory(it)
            webDavSync.journal().recordCategory(it)
        }
        when (kind) {
            ContentKind.CLIP -> {
                val clip = database.getClip(id) ?: error("剪藏不存在")
                val updated = clip.copy(
                    tags = cleanTags,
                    category = cleanCategory,
                    starred = starred,
                    updatedAt = nextClipUpdatedAt(clip.savedAt, clip.updatedAt)
                )
                database.insertClip(updated)
                webDavSync.journal().recordClip(updated)
            }
            ContentKind.NOTE -> {
                val note = database.getNote(id) ?: error("笔记不存在")
                // Notes take the current time directly, while clips go through nextClipUpdatedAt.
                val updated = note.copy(
                    tags = cleanTags,
                    category = cleanCategory,
                    starred = starred,
                    updatedAt = System.currentTimeMillis()
                )
                database.insertNote(updated)
                webDavSync.journal().recordNote(updated)
            }
        }
        invalidateSearchIndex()
        database.contentItem(kind, id) ?: error(if (kind == ContentKind.CLIP) "剪藏保存失败" else "笔记保存失败")
    }

    /**
     * Soft delete: the row is kept with deletedAt set and journaled for sync. Throws if the id is
     * unknown.
     */
    suspend fun deleteContent(kind: ContentKind, id: String): ContentItem = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        when (kind) {
            ContentKind.CLIP -> {
                val clip = database.getClip(id) ?: error("剪藏不存在")
                clip.copy(
                    deletedAt = now,
                    updatedAt = nextClipUpdatedAt(clip.savedAt, clip.updatedAt, now),
                ).also {
                    database.insertClip(it)
                    webDavSync.journal().recordClip(it)
                }
            }

            ContentKind.NOTE -> {
                val note = database.getNote(id) ?: error("笔记不存在")
                note.copy(deletedAt = now, updatedAt = now).also {
                    database.insertNote(it)
                    webDavSync.journal().recordNote(it)
                }
            }
        }
        invalidateSearchIndex()
        // Re-reads the stored row, so the caller gets what was actually written.
        database.contentItem(kind, id) ?: error("内容不存在")
    }

    suspend fun permanentlyDeleteContent(kind: ContentKind, id: String): Unit = withContext(Dispatchers.IO) {
        val ownerKind = if (kind == ContentKind.CLIP) "clip" else "note"
        // Assets are removed before the row; each dropped asset hash is journaled as a delete
        // after the content delete.
        val droppedAssets = assetStore.removeContentAssets(ownerKind, id)
        database.permanentlyDeleteContent(kind, id)
        webDavSync.journal().recordDelete(if (kind == ContentKind.CLIP) "clip" else "note", id)
        droppedAssets.forEach { webDavSync.journal().recordDelete("asset", it) }
        invalidateSearchIndex()
    }

    /**
     * Titles are trimmed before grouping, blank titles are skipped, and a title shared by two or
     * more clips is dropped. Example: clips titled "A", " A" and "B" give only "B" mapped to its
     * id.
     */
    fun uniqueClipIdsByTitle(): Map<String, String> {
        return database.listClips()
            .filter { it.title.isNotBlank() }
            .groupBy { it.title.trim() }
            .mapNotNull { (title, clips) -> clips.singleOrNull()?.let { title to it.id } }
            .toMap()
    }

    suspend fun loadContent(
        query: String = "",
        kind: ContentKind? = null,
        offset: Int = 0,
        limit: Int = 50,
        category: String? = null,
        tag: String? = null,
        starredOnly: Boolean = false,
        sort: ContentSort = ContentSort.RECENT,
        trashOnly: Boolean = false,
        groupedOnly: Boolean = false
    ): ContentPage = withContext(Dispatchers.IO) {
        // A blank query skips the search index, so plain listing never waits for a rebuild; the
        // database applies every filter and the paging itself.
        if (query.isBlank()) {
            return@withContext database.contentPage(kind, offset, limit, category, tag, starredOnly, sort, trashOnly, groupedOnly)
        }
        // Trash is searched in the database, not the index, so no index rebuild is needed here.
        if (trashOnly) {
            return@withContext database.trashSearchPage(query, kind, offset, limit, category, tag, starredOnly, sort)
        }
        ensureSearchIndex()
        // Any filter or non-default sort needs all hits, which are then filtered, sorted and paged here.
        val postFilter = category != null || tag != null || starredOnly || sort != ContentSort.RECENT || groupedOnly
        // With post-filtering, at most 10,000 hits are read from offset 0, so later matches are never
        // seen and the total never exceeds 10,000.
        val result = searchIndex.search(query, kind, if (postFilter) 0 else offset, if (postFilter) 10_000 else limit)
        val resolved = resolveHits(result.hits)
        if (!postFilter) {
            // Example: offset 20, 10 resolved hits and a total of 35 give 30 < 35, so there are more
            // pages.
            return@withContext ContentPage(resolved, result.total, offset + resolved.size < result.total)
        }
        val filtered = resolved
            .asSequence()
            .filter { item -> category?.let { if (it.isBlank()) item.category.isNullOrBlank() else item.category == it } ?: true }
            .filter { item -> !groupedOnly || !item.category.isNullOrBlank() }
            .filter { item -> tag == null || tag in item.tags }
            .filter { item -> !starredOnly || item.starred }
            .sortedWith(
                when (sort) {
                    ContentSort.RECENT -> ContentUpdatedAtDescTiebreak<ContentItem>(ContentCreatedAtDescending<ContentItem>())
                    ContentSort.UPDATED -> ContentUpdatedSortCreatedAtDescTiebreak<ContentItem>(ContentUpdatedAtDescending<ContentItem>())
                    ContentSort.OLDEST -> ContentUpdatedAtTiebreak<ContentItem>(ContentCreatedAtAscending<ContentItem>())
                    ContentSort.TITLE -> ContentUpdatedAtDescTiebreak<ContentItem>(ContentTitleComparator<ContentItem>(String.CASE_INSENSITIVE_ORDER))
                    ContentSort.STARRED -> ContentStarredSortCreatedAtDescTiebreak<ContentItem>(
                        ContentUpdatedAtDescTiebreak<ContentItem>(ContentStarredDescending<ContentItem>())
                    )
                    // Same order as the database's manual listing: items with an ord first, ord
                    // ascending, then the newest created.
                    ContentSort.MANUAL -> ContentManualSortCreatedAtDescTiebreak<ContentItem>(ManualOrdTiebreak(ManualOrdAbsentFlag()))
                }
            )
            .toList()
        ContentPage(
            items = filtered.drop(offset).take(limit),
            total = filtered.size,
            hasMore = offset + limit < filtered.size
        )
    }

    private fun resolveHits(hits: List<IndexedSearchHit>): List<ContentItem> =
        hits.mapNotNull { hit ->
            val separator = hit.key.indexOf(':')
            // Keys without a ':' or with an empty prefix are dropped. Any prefix other than "clip" is
            // treated as a note.
            if (separator <= 0) return@mapNotNull null
            val parsedKind = if (hit.key.substring(0, separator) == "clip") ContentKind.CLIP else ContentKind.NOTE
            database.contentItem(parsedKind, hit.key.substring(separator + 1))?.copy(searchMatch = hit.match)
        }

    /**
     * Rebuilds even when the flag is already set, then marks the index current.
     */
    suspend fun refreshSearchIndex(): Unit = withContext(Dispatchers.IO) {
        synchronized(searchIndexLock) {
            val generation = searchIndexGeneration
            searchIndex.synchronize(database.contentItems())
            // A change that came in while the rebuild read the database keeps the index stale.
            searchIndexReady = generation == searchIndexGeneration
        }
    }

    /**
     * Only clears the flag and takes no lock; the index is rebuilt lazily by the next non-blank
     * search or by refreshSearchIndex.
     */
    fun invalidateSearchIndex() {
        searchIndexGeneration++
        searchIndexReady = false
    }

    /**
     * Double-checked: the unlocked read is the fast path, and the flag is checked again under the
     * lock because another caller may have finished a rebuild while this one waited.
     */
    private fun ensureSearchIndex() {
        if (searchIndexReady) return
        synchronized(searchIndexLock) {
            if (!searchIndexReady) {
                val generation = searchIndexGeneration
                searchIndex.synchronize(database.contentItems())
                searchIndexReady = generation == searchIndexGeneration
            }
        }
    }

    suspend fun loadQuickNotes(
        query: String = "",
        offset: Int = 0,
        limit: Int = 50,
        sort: ContentSort = ContentSort.RECENT,
        tags: List<String> = emptyList()
    ): QuickNotePage = withContext(Dispatchers.IO) {
        database.quickNotePage(query, offset, limit, sort, normalizeQuickNoteTags(tags))
    }

    suspend fun quickNoteTagCloud(limit: Int? = null): List<String> = withContext(Dispatchers.IO) {
        database.quickNoteTagCloud(limit)
    }

    suspend fun quickNoteTagCounts(limit: Int? = null): List<Pair<String, Int>> = withContext(Dispatchers.IO) {
        database.quickNoteTagCounts(limit)
    }

    suspend fun saveQuickNote(
        id: String?,
        content: String,
        pinned: Boolean,
        contentHtml: String? = null,
        tags: List<String>? = null
    ): QuickNote = withContext(Dispatchers.IO) {
        // An unknown or null id creates a note with a fresh UUID.
        val current = id?.let { database.getQuickNote(it) }
        val now = System.currentTimeMillis()
        val cleanContent = content.trim()
        // With no HTML given, existing HTML is kept only while the plain text is unchanged. Blank HTML
        // becomes null.
        val cleanHtml = if (contentHtml != null) contentHtml.trim().takeIf { it.isNotEmpty() } else current?.takeIf { it.content == cleanContent }?.contentHtml
        val note = QuickNote(
            id = current?.id ?: UUID.randomUUID().toString(),
            content = cleanContent,
            createdAt = current?.createdAt ?: now,
            updatedAt = now,
            pinned = pinned,
            contentHtml = cleanHtml,
            tags = normalizeQuickNoteTags(tags ?: current?.tags.orEmpty())
        )
        // Checked on trimmed content before anything is stored or journaled.
        require(note.content.isNotBlank()) { "小记内容不能为空" }
        database.insertQuickNote(note)
        webDavSync.journal().recordQuickNote(note)
        note
    }

    suspend fun setQuickNotePinned(id: String, pinned: Boolean): QuickNote = withContext(Dispatchers.IO) {
        val quickNote = checkNotNull(database.getQuickNote(id)) { "小记不存在" }
        val updated = quickNote.copy(pinned = pinned, updatedAt = System.currentTimeMillis())
        database.insertQuickNote(updated)
        webDavSync.journal().recordQuickNote(updated)
        updated
    }

    suspend fun convertQuickNoteToNote(
        id: String?,
        content: String,
        pinned: Boolean,
        contentHtml: String? = null,
        tags: List<String>? = null
    ): ContentItem = withContext(Dispatchers.IO) {
        val normalizedContent = content.trim()
        require(normalizedContent.isNotBlank()) { "小记内容不能为空" }
        val source = id?.let { database.getQuickNote(it) }
        // A missing source (null id or unknown id) passes. Only a source already in the trash is
        // refused.
        require(source?.deletedAt == null) { "回收站中的小记不能转换" }
        val now = System.currentTimeMillis()
        // Explicit HTML wins, and blank HTML becomes null. Otherwise the stored HTML is kept only if
        // the text is unchanged, since edited text would no longer match it.
        val nextHtml = if (contentHtml != null) {
            contentHtml.trim().takeIf { it.isNotEmpty() }
        } else {
            source?.contentHtml?.takeIf { normalizedContent == source.content }
        }
        val nextTags = normalizeQuickNoteTags(tags ?: source?.tags.orEmpty())
        // The quick note is trashed (deletedAt = now) by the conversion. Without a source, a new one
        // is created already trashed.
        val nextQuickNote = source?.copy(
            content = normalizedContent,
            contentHtml = nextHtml,
            tags = nextTags,
            pinned = pinned,
            updatedAt = now,
            deletedAt = now
        ) ?: QuickNote(
            id = UUID.randomUUID().toString(),
            content = normalizedContent,
            contentHtml = nextHtml,
            tags = nextTags,
            createdAt = now,
            updatedAt = now,
            pinned = pinned,
            deletedAt = now
        )
        // CRLF and lone CR become LF so lines split the same on every platform.
        val lines = normalizedContent.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        // The title is the first non-blank line, at most 80 characters. The note keeps the quick
        // note's createdAt.
        val note = Note(
            id = UUID.randomUUID().toString(),
            title = lines.firstOrNull { it.isNotBlank() }?.trim()?.take(80) ?: "无标题笔记",
            body = nextHtml ?: lines.joinToString("") { line ->
                if (line.isBlank()) "<p><br></p>" else "<p>${line.escapeHtml()}</p>"
            },
            tags = emptyList(),
            category = null,
            createdAt = nextQuickNote.createdAt,
            updatedAt = now
        )
        // The note, the quick note and the journal entry commit together or not at all.
        database.write { db ->
            db.beginTransaction()
            try {
                database.insertNote(db, note)
                database.insertQuickNote(db, nextQuickNote)
                webDavSync.journal().recordNoteConversionInTransaction(db, note, nextQuickNote)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        invalidateSearchIndex()
        database.contentItem(ContentKind.NOTE, note.id) ?: error("转换后的笔记不可用")
    }

    suspend fun deleteQuickNote(id: String): Unit = withContext(Dispatchers.IO) {// 删除小记只写入删除时间，保留记录以便恢复和同步。
        // An unknown id is a no-op.
        val current = database.getQuickNote(id)
        if (current != null) {
            val deletedAt = System.currentTimeMillis()
            val deletedVersion = current.copy(updatedAt = System.currentTimeMillis(), deletedAt = deletedAt)
            database.insertQuickNote(deletedVersion)
            webDavSync.journal().recordQuickNote(deletedVersion)
        }
    }
    /**
     * Unknown ids are skipped; each found note gets one shared updatedAt and deletedAt.
     */
    suspend fun deleteQuickNotes(ids: Collection<String>): Unit = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        ids.forEach { id ->
            database.getQuickNote(id)?.let { note ->
                val deleted = note.copy(updatedAt = now, deletedAt = now)
                database.insertQuickNote(deleted)
                webDavSync.journal().recordQuickNote(deleted)
            }
        }
    }
    suspend fun permanentlyDeleteQuickNote(id: String): Unit = withContext(Dispatchers.IO) {
        database.deleteQuickNote(id)
        webDavSync.journal().recordDelete("quickNote", id)
        invalidateSearchIndex()
    }
    /**
     * Each deletion is journaled for sync. The index is invalidated once, even for empty ids.
     */
    suspend fun permanentlyDeleteQuickNotes(ids: Collection<String>): Unit = withContext(Dispatchers.IO) {
        ids.forEach { id ->
            database.deleteQuickNote(id)
            webDavSync.journal().recordDelete("quickNote", id)
        }
        invalidateSearchIndex()
    }

    suspend fun clipUrl(url: String): ClipSaveResult = withContext(Dispatchers.IO) {
        val normalized = ArticleClipper.normalizeUrl(url)
        val canonical = ArticleClipper.canonicalizeUrl(normalized)
        // An existing clip counts as a duplicate when its canonical URL, or its URL if none,
        // canonicalizes to the same value. It is then returned without fetching the page.
        database.listClips().firstOrNull { clip ->
            ArticleClipper.canonicalizeUrl(clip.canonicalUrl ?: clip.url) == canonical
        }?.let { return@withContext ClipSaveResult(clip = it, alreadyExists = true) }

        // The page is fetched from the normalized URL, not the canonical one.
        val draft = clipper.clip(normalized)
        val now = System.currentTimeMillis()
        val clip = Clip(
            id = UUID.randomUUID().toString(),
            url = draft.url,
            canonicalUrl = draft.canonicalUrl?.let(ArticleClipper::canonicalizeUrl) ?: canonical,
            title = draft.title,
            author = draft.author,
            siteName = draft.siteName,
            source = draft.source,
            excerpt = draft.excerpt,
            content = draft.content,
            cover = draft.cover,
            favicon = draft.favicon,
            language = draft.language,
            publishedAt = draft.publishedAt,
            captureReport = draft.captureReport,
            savedAt = now,
            tags = emptyList(),
            category = null,
            updatedAt = now
        )
        database.insertClip(clip)
        // Assets are attached to the id of the saved clip, then journaled before the clip.
        assetStore.replaceContentAssets("clip", clip.id, draft.assets)
        invalidateSearchIndex()
        val journal = webDavSync.journal()
        draft.assets.forEach { journal.recordAsset(it) }
        webDavSync.journal().recordClip(clip)
        ClipSaveResult(clip = clip, alreadyExists = false)
    }

    // 重新剪藏先生成草稿并交给界面确认。
    internal suspend fun prepareReclip(id: String): PreparedReclip = withContext(Dispatchers.IO) {
        val current = database.getClip(id) ?: error("剪藏不存在")
        val draft = clipper.clip(current.url)
        PreparedReclip(
            current = current,
            draft = draft,
            assessment = assessClipContentChange(current.content, draft.content)
        )
    }

    // 确认后只替换来源快照字段，保留用户自己的分组、标签、星标和批注。
    internal suspend fun applyReclip(prepared: PreparedReclip): ContentItem = withContext(Dispatchers.IO) {
        // The clip is read again and must still match the url and content seen when the draft was
        // prepared; otherwise require throws IllegalArgumentException and nothing is written.
        val current = database.getClip(prepared.current.id) ?: error("剪藏不存在")
        require(current.url == prepared.current.url && current.content == prepared.current.content) {
            "剪藏在确认期间已发生变化，请重新抓取"
        }
        val draft = prepared.draft
        val refreshed = current.copy(
            url = draft.url, title = draft.title, author = draft.author, source = draft.source,
            content = draft.content, excerpt = draft.excerpt, cover = draft.cover, favicon = draft.favicon,
            canonicalUrl = draft.canonicalUrl, siteName = draft.siteName, language = draft.language,
            publishedAt = draft.publishedAt, captureReport = draft.captureReport,
            updatedAt = nextClipUpdatedAt(current.savedAt, current.updatedAt)
        )
        database.insertClip(refreshed)
        // Annotations are re-anchored from the old content to the new after the refreshed clip is
        // stored; the moved ones are journaled below.
        val transferredAnnotations = database.reanchorAnnotations(refreshed.id, current.content, refreshed.content)
        assetStore.replaceContentAssets("clip", refreshed.id, draft.assets)
        draft.assets.forEach(webDavSync.journal()::recordAsset)
        webDavSync.journal().recordClip(refreshed)
        transferredAnnotations.forEach(webDavSync.journal()::recordAnnotation)
        invalidateSearchIndex()
        database.contentItem(ContentKind.CLIP, refreshed.id) ?: error("重新抓取后的剪藏不可用")
    }

    /**
     * For a prepared draft that will not be applied; only assets no longer referenced are dropped.
     */
    internal suspend fun discardPreparedReclip(prepared: PreparedReclip): Unit = withContext(Dispatchers.IO) {
        // Each hash is cleaned up once, even if several draft assets share it.
        prepared.draft.assets.map { it.hash }.distinct().forEach { hash ->
            assetStore.cleanupUnreferenced(hash)
        }
    }

    /**
     * Prepares and applies in one step with no confirmation.
     */
    suspend fun reclip(id: String): ContentItem {
        val prepared = prepareReclip(id)
        return applyReclip(prepared)
    }
    /**
     * Case-insensitive: "JPG" gives image/jpeg; any other extension gives
     * application/octet-stream.
     */
    private fun mimeForImport(ext: String): String = when (ext.lowercase(Locale.ROOT)) {
        "avif" -> "image/avif"; "bmp" -> "image/bmp"; "gif" -> "image/gif"; "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "svg" -> "image/svg+xml"; "webp" -> "image/webp"
        else -> "application/octet-stream"
    }
}

/**
 * The ampersand is replaced first, so the entities added by the later replacements are not escaped
 * a second time.
 */
internal fun String.escapeHtml(): String = this
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&#39;")

/**
 * A color counts only if it is not blank and not "none" in any letter case, so " None " adds no
 * content.
 */
fun hasAnnotationContent(note: String?, color: String): Boolean =
    !note.isNullOrBlank() || color.trim().lowercase().let { it.isNotEmpty() && it != "none" }

// Always moves past the previous timestamp so the edit is seen as newer, even with clock skew.
fun nextClipUpdatedAt(savedAt: Long, updatedAt: Long, at: Long = System.currentTimeMillis()): Long =
    maxOf(at, (updatedAt.takeIf { it > 0 } ?: savedAt) + 1)

/**
 * Ascending createdAt, so the oldest item sorts first.
 */
private class ContentCreatedAtAscending<T> : Comparator<ContentItem> {
    override fun compare(a: ContentItem, b: ContentItem): Int = compareValues(a.createdAt, b.createdAt)
}

/**
 * Orders by title alone; case and locale rules come from the given comparator.
 */
private class ContentTitleComparator<T>(private val comparator: Comparator<String>) :
    Comparator<ContentItem> {
    override fun compare(a: ContentItem, b: ContentItem): Int = comparator.compare(a.title, b.title)
}

/**
 * Arguments are swapped, so the most recently updated item sorts first.
 */
private class ContentUpdatedAtDescending<T> : Comparator<ContentItem> {
    override fun compare(a: ContentItem, b: ContentItem): Int = compareValues(b.updatedAt, a.updatedAt)
}

/**
 * true sorts above false, and reversing that puts starred items first.
 */
private class ContentStarredDescending<T> : Comparator<ContentItem> {
    override fun compare(a: ContentItem, b: ContentItem): Int = compareValues(b.starred, a.starred)
}

/**
 * Arguments are swapped, so the newest created item sorts first.
 */
private class ContentCreatedAtDescending<T> : Comparator<ContentItem> {
    override fun compare(a: ContentItem, b: ContentItem): Int = compareValues(b.createdAt, a.createdAt)
}

private class ContentUpdatedAtTiebreak<T>(private val comparator: Comparator<ContentItem>) :
    Comparator<ContentItem> {
    /**
     * Only when the wrapped comparator ties, the older updatedAt sorts first.
     */
    override fun compare(a: ContentItem, b: ContentItem): Int = comparator.compare(a, b).let { result ->
        if (result != 0) result else compareValues(a.updatedAt, b.updatedAt)
    }
}

private class ContentUpdatedSortCreatedAtDescTiebreak<T>(private val comparator: Comparator<ContentItem>) :
    Comparator<ContentItem> {
    /**
     * Only when the wrapped comparator ties, the newer createdAt comes first.
     */
    override fun compare(a: ContentItem, b: ContentItem): Int = comparator.compare(a, b).let { result ->
        if (result != 0) result else compareValues(b.createdAt, a.createdAt)
    }
}

private class ContentStarredSortCreatedAtDescTiebreak<T>(private val comparator: Comparator<ContentItem>) :
    Comparator<ContentItem> {
    /**
     * Ties from the wrapped comparator are broken by newest createdAt first.
     */
    override fun compare(a: ContentItem, b: ContentItem): Int = comparator.compare(a, b).let { result ->
        if (result != 0) result else compareValues(b.createdAt, a.createdAt)
    }
}

private class ContentUpdatedAtDescTiebreak<T>(private val comparator: Comparator<ContentItem>) :
    Comparator<ContentItem> {
    /**
     * Only when the wrapped comparator ties, the most recently updated item comes first.
     */
    override fun compare(a: ContentItem, b: ContentItem): Int = comparator.compare(a, b).let { result ->
        if (result != 0) result else compareValues(b.updatedAt, a.updatedAt)
    }
}

private class ContentManualSortCreatedAtDescTiebreak<T>(private val comparator: Comparator<ContentItem>) :
    Comparator<ContentItem> {
    /**
     * Breaks wrapped-comparator ties by putting the item with the larger createdAt first.
     */
    override fun compare(a: ContentItem, b: ContentItem): Int = comparator.compare(a, b).let { result ->
        if (result != 0) result else compareValues(b.createdAt, a.createdAt)
    }
}
