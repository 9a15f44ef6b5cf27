package com.dorralin.moji.data

/**
 * Affected clips and notes, the new tag and a delete for the old name are all journaled. This
 * keeps synced copies consistent.
 */
suspend fun MojiRepository.renameTag(oldName: String, newName: String): String {
    val normalized = canonicalOrganizationName(newName).orEmpty()
    require(normalized.isNotBlank()) { "请输入标签名称" }
    val renamed = database.renameTag(oldName, normalized)
    renamed.first.forEach(webDavSync.journal()::recordClip)
    renamed.second.forEach(webDavSync.journal()::recordNote)
    webDavSync.journal().recordTag(normalized)
    webDavSync.journal().recordDelete("tag", oldName)
    invalidateSearchIndex()
    return normalized
}
