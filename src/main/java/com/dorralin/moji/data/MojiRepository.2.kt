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
                startOffset = markerStart,
                createdAt = System.currentTimeMillis()
            )
        )
        // Starter rows go straight to the database with no journal entries; the baseline is
        // initialized only after all of them, including the annotation, exist.
        webDavSync.journal().initializeBaseline()
    }
    suspend fun persistEditorImage(bytes: ByteArray, mime: String, sourceUrl: String): ContentAssetRef = withContext(Dispatchers.IO) {
        assetStore.persist(bytes, mime, sourceUrl, "content")
    }
    fun repairMissingContentAssetRefs(): ContentAssetRepairReport = assetStore.repairMissingContentAssetRefs()
    fun assetRoot(): File = assetStore.rootDirectory()
    fun readerFontFile(id: String): File? = readerFonts.file(id)
    suspend fun importReaderFont(uri: Uri): ImportedReaderFont = withContext(Dispatchers.IO) { readerFonts.import(uri) }
    fun deleteReaderFont(id: String) { readerFonts.delete(id) }

    @Throws(IOException::class)
    fun restoreAsset(hash: String, ext: String, bytes: ByteArray): ContentAssetRef {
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
            body = ContentHtmlSanitizer.sanitize(body, includeAnchorIds = true),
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
            body = ContentHtmlSanitizer.sanitize(body, includeAnchorIds = true),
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
     * Notes are created one by one; if one fails, earlier ones stay saved. The count returned is
     * the input size.
     */
    suspend fun importNotes(inputs: List<NoteImportInput>): Int = withContext(Dispatchers.IO) {
        inputs.forEach { input ->
            createNote(input.title, input.body, input.category, input.tags)
        }
        inputs.size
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
        // Throws IllegalStateException when the name has no canonical form.
        val cleanName = checkNotNull(name.canonicalOrganizationName())
        database.insertCategory(cleanName)
        webDavSync.journal().recordCategory(cleanName)
        cleanName
    }

    suspend fun createTag(name: String): String = withContext(Dispatchers.IO) {
        // Throws IllegalStateException when canonicalTags yields no tag for the name.
        val cleanTag = checkNotNull(listOf(name).canonicalTags().firstOrNull())
        database.insertTag(cleanTag)
        webDavSync.journal().recordTag(cleanTag)
        cleanTag
    }

    suspend fun renameCategory(oldName: String, newName: String): String = withContext(Dispatchers.IO) {
        val cleanName = checkNotNull(newName.canonicalOrganizationName())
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

    suspend fun renameTag(oldName: String, newName: String): String = withContext(Dispatchers.IO) {
        val cleanTag = checkNotNull(listOf(newName).canonicalTags().firstOrNull())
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

    suspend fun annotateClip(clipId: String, quote: String, note: String, color: String, position: Int?, annotationId: String? = null): ContentItem = withContext(Dispatchers.IO) {
        // A caller-supplied annotationId is used as is; a blank note becomes null and a blank
        // color becomes "none".
        val annotation = AnnotationRecord(
            id = annotationId ?: UUID.randomUUID().toString(),
            clipId = clipId,
            quote = quote,
            note = note.trim().takeIf { it.isNotBlank() },
            color = color.trim().ifBlank { "none" },
            startOffset = position,
            createdAt = System.currentTimeMillis()
        )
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

    suspend fun deleteContent(kind: ContentKind, id: String): ContentItem = withContext(Dispatchers.IO) {
        // The row is read back after deleteContent so the journal gets its stored state after
        // deletion.
        val item = database.deleteContent(kind, id) ?: error(if (kind == ContentKind.CLIP) "剪藏不存在" else "笔记不存在")
        if (kind == ContentKind.CLIP) {
            database.getClip(id)?.let(webDavSync.journal()::recordClip)
        } else {
            database.getNote(id)?.let(webDavSync.journal()::recordNote)
        }
        invalidateSearchIndex()
        item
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
        // A blank query never touches the index, so plain listing never waits for a rebuild.
        val matchedIds = if (query.isBlank()) {
            null
        } else {
            ensureSearchIndex()
            searchIndex.search(query)
        }
        database.contentPage(matchedIds, kind, offset, limit, category, tag, starredOnly, sort, trashOnly, groupedOnly)
    }

    /**
     * Rebuilds even when the flag is already set, then marks the index current.
     */
    suspend fun refreshSearchIndex(): Unit = withContext(Dispatchers.IO) {
        synchronized(searchIndexLock) {
            searchIndex.synchronize(database.contentItems())
            searchIndexReady = true
        }
    }

    /**
     * Only clears the flag and takes no lock; the index is rebuilt lazily by the next non-blank
     * search or by refreshSearchIndex.
     */
    fun invalidateSearchIndex() {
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
                searchIndex.synchronize(database.contentItems())
                searchIndexReady = true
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
        database.quickNotePage(query, offset, limit, sort, tags.normalizeQuickNoteTags())
    }

    suspend fun quickNoteTagCloud(limit: Int? = null): List<String> = withContext(Dispatchers.IO) {
        database.quickNoteTagCloud(limit)
    }

    suspend fun quickNoteTagCounts(limit: Int? = null): List<Pair<String, Int>> = withContext(Dispatchers.IO) {
        database.quickNoteTagCounts(limit)
    }

    suspend fun saveQuickNote(
        id: String,
        content: String,
        pinned: Boolean,
        contentHtml: String? = null,
        tags: List<String>? = null
    ): QuickNote = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val existing = database.getQuickNote(id)
        // Upsert: an existing quick note keeps createdAt and deletedAt; null tags keep its current
        // tags, while contentHtml is always replaced, null included.
        val note = existing?.copy(
            content = content,
            contentHtml = contentHtml,
            tags = tags?.normalizeQuickNoteTags() ?: existing.tags,
            updatedAt = now,
            pinned = pinned
        ) ?: QuickNote(
            id = id,
            content = content,
            createdAt = now,
            updatedAt = now,
            pinned = pinned,
            deletedAt = null,
            contentHtml = contentHtml,
            tags = tags?.normalizeQuickNoteTags() ?: emptyList()
        )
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

    /**
     * Order matters: the quick note is saved first, then the note is created, then the quick note
     * is soft-deleted. If createNote throws, the quick note stays saved and undeleted.
     */
    suspend fun convertQuickNoteToNote(
        id: String,
        content: String,
        pinned: Boolean,
        contentHtml: String? = null,
        tags: List<String>? = null
    ): ContentItem = withContext(Dispatchers.IO) {
        saveQuickNote(id, content, pinned, contentHtml, tags)
        // The title is the first line of the trimmed text; a blank one falls back to the default
        // title in createNote. HTML content wins over plain text for the body.
        val item = createNote(
            content.trim().lineSequence().firstOrNull().orEmpty(),
            contentHtml ?: content,
            null,
            tags.orEmpty()
        )
        deleteQuickNote(id)
        item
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
    suspend fun deleteQuickNotes(ids: Collection<String>): Unit = withContext(Dispatchers.IO) {
        ids.forEach { deleteQuickNote(it) }
    }
    suspend fun permanentlyDeleteQuickNote(id: String): Unit = withContext(Dispatchers.IO) {
        database.deleteQuickNote(id)
        webDavSync.journal().recordDelete("quickNote", id)
        invalidateSearchIndex()
    }
    suspend fun permanentlyDeleteQuickNotes(ids: Collection<String>): Unit = withContext(Dispatchers.IO) {
        ids.forEach { permanentlyDeleteQuickNote(it) }
    }

    suspend fun clipUrl(url: String): ClipSaveResult = withContext(Dispatchers.IO) {
        val draft = clipper.clip(url)
        // Assets are attached to the id of the saved clip, then journaled before the clip.
        val result = database.saveClipDraft(draft)
        assetStore.replaceContentAssets("clip", result.clip.id, draft.assets)
        draft.assets.forEach(webDavSync.journal()::recordAsset)
        webDavSync.journal().recordClip(result.clip)
        invalidateSearchIndex()
        result
    }

    // 重新剪藏先生成草稿并交给界面确认。
    suspend fun prepareReclip(id: String): PreparedReclip = withContext(Dispatchers.IO) {
        val current = database.getClip(id) ?: error("剪藏不存在")
        val draft = clipper.clip(current.url)
        PreparedReclip(
            current = current,
            draft = draft,
            change = assessClipContentChange(current.content, draft.content)
        )
    }

    // 确认后只替换来源快照字段，保留用户自己的分组、标签、星标和批注。
    suspend fun applyReclip(prepared: PreparedReclip): ContentItem = withContext(Dispatchers.IO) {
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
    suspend fun discardPreparedReclip(prepared: PreparedReclip): Unit = withContext(Dispatchers.IO) {
        assetStore.discardUnreferencedAssets(prepared.draft.assets)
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
