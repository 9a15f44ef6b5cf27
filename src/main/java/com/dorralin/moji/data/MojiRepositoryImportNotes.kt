package com.dorralin.moji.data

import java.util.UUID

/**
 * Returns how many notes were stored. This can be fewer than inputs.size because duplicate titles
 * are skipped.
 */
internal suspend fun MojiRepository.importNotes(inputs: List<NoteImportInput>): Int {
    if (inputs.isEmpty()) return 0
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
                    parentType = "content",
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
            body = ContentHtmlSanitizer.sanitize(body, allowMojiAssets = true),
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
    return imported.size
}
