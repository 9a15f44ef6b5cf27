/*
 * Turns epoch-millisecond timestamps into display strings: a locale short date, a fixed date-time
 * that reads 未知 for non-positive values, and a relative quick-note label.
 */
package com.dorralin.moji.ui

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 把时间戳格式化为当前区域的短日期。
 */
internal fun formatTime(value: Long): String =
    DateFormat.getDateInstance(DateFormat.SHORT).format(Date(value))

internal fun formatMetadataDateTime(value: Long): String =
    if (value <= 0L) "未知" else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(value))

/** 紧凑的快记时间标签：几分钟/几小时/几天前，再之后回退到绝对时间。 */
internal fun formatQuickNoteTime(value: Long, now: Long = System.currentTimeMillis()): String {
    // Future timestamps clamp to zero and read as 刚刚; 150 minutes ago gives hours 2, so the label
    // is "2 小时前".
    val minutes = ((now - value).coerceAtLeast(0)) / 60_000L
    if (minutes < 1) return "刚刚"
    if (minutes < 60) return "$minutes 分钟前"
    val hours = minutes / 60
    if (hours < 24) return "$hours 小时前"
    val days = hours / 24
    if (days < 30) return "$days 天前"
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(value))
}
