package com.dorralin.moji.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MojiRepository.createTag(name: String): String = withContext(Dispatchers.IO) {
    // A null name becomes empty, so the require below rejects it.
    val tag = canonicalOrganizationName(name)
        ?: ""
    require(tag.isNotBlank()) { "请输入标签名称" }
    database.insertTag(tag)
    webDavSync.journal().recordTag(tag)
    tag
}
