package com.dorralin.moji.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MojiRepository.createCategory(name: String): String = withContext(Dispatchers.IO) {
    // A null name becomes empty, so the require below rejects it.
    val category = canonicalOrganizationName(name)
        ?: ""
    require(category.isNotBlank()) { "请输入集目名称" }
    database.insertCategory(category)
    webDavSync.journal().recordCategory(category)
    category
}
