/*
 * Lists the message filter choices, each carrying its Chinese display label.
 */
package com.dorralin.moji.ui

internal enum class MessageFilter(val label: String) {
    ALL("全部"),
    UNREAD("未读"),
    RELEASE("版本更新"),
    ACTIVITY("活动")
}
