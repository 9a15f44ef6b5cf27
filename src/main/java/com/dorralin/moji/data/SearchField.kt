package com.dorralin.moji.data

/**
 * Each field carries a Chinese label string alongside its enum name.
 */
enum class SearchField(val label: String) {
    TITLE("标题"),
    BODY("正文"),
    TAG("标签"),
    CATEGORY("集目"),
    SOURCE("来源"),
    URL("链接"),
}
