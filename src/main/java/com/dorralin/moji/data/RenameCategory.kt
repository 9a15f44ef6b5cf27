package com.dorralin.moji.data

/**
 * Every affected clip and note is journaled, along with the new name and a delete for the old one,
 * so synced copies move over.
 */
suspend fun MojiRepository.renameCategory(oldName: String, newName: String): String {
    val normalized = canonicalOrganizationName(newName).orEmpty()
    require(normalized.isNotBlank()) { "请输入集目名称" }
    val renamed = database.renameCategory(oldName, normalized)
    renamed.first.forEach(webDavSync.journal()::recordClip)
    renamed.second.forEach(webDavSync.journal()::recordNote)
    webDavSync.journal().recordCategory(normalized)
    webDavSync.journal().recordDelete("category", oldName)
    invalidateSearchIndex()
    return normalized
}
