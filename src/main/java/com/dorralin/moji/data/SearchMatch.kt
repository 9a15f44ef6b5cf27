package com.dorralin.moji.data

/**
 * 单篇文章的搜索匹配信息：
 * - [fields]：命中字段
 * - [snippet]：命中摘录
 * - [occurrences]：命中次数
 */
data class SearchMatch(
    val fields: List<SearchField>,
    val snippet: String,
    val occurrences: Int,
)
