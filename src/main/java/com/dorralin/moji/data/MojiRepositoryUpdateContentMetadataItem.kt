/*
 * Updates the tags, category and star flag of a clip or note, saves it, and records the change in
 * the WebDAV sync journal. It then clears the search index and returns the item as read back from
 * the database.
 */
package com.dorralin.moji.data

internal fun MojiRepository.updateContentMetadataItem(
    kind: ContentKind,
    id: String,
    tags: List<String>,
    category: String?,
    starred: Boolean,
): ContentItem {
    val cleanCategory = canonicalOrganizationName(category)
    val cleanTags = canonicalTags(tags)
    // The category is stored and journaled before the item that refers to it.
    cleanCategory?.let {
        database.insertCategory(it)
        webDavSync.journal().recordCategory(it)
    }
    when (kind) {
        ContentKind.CLIP -> {
            // If the id is missing, this throws IllegalStateException, though a new category may
            // already be saved.
            val old = checkNotNull(database.getClip(id)) { "剪藏不存在" }
            // Only clips get a new updatedAt. For example, savedAt 100, updatedAt 0 and clock 50
            // give 101.
            val updated = old.copy(
                tags = cleanTags,
                category = cleanCategory,
                starred = starred,
                updatedAt = nextClipUpdatedAt(old.savedAt, old.updatedAt),
            )
            database.insertClip(updated)
            webDavSync.journal().recordClip(updated)
        }
        ContentKind.NOTE -> {
            val old = checkNotNull(database.getNote(id)) { "笔记不存在" }
            val updated = old.copy(
                tags = cleanTags,
                category = cleanCategory,
                starred = starred,
            )
            database.insertNote(updated)
            webDavSync.journal().recordNote(updated)
        }
    }
    // Runs after either branch, so the search index is cleared for both kinds.
    invalidateSearchIndex()
    return checkNotNull(database.contentItem(kind, id)) { "内容不存在" }
}
