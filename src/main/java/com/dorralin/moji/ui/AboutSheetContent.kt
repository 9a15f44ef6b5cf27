/*
 * Lays out the about panel as a full-width, top- and start-aligned column of three tappable rows
 * with a thin divider between each pair. The composable holds no state of its own; every tap goes
 * out through one of its two callbacks, so the caller decides how content is shown. The features
 * entry carries its whole text inline as an intro plus a list of title-to-body pairs, while the
 * other two entries carry only a link.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 关于面板中的功能说明、用户协议和隐私政策入口。 */
@Composable
internal fun AboutSheetCardContent(
    onOpenUrl: (String) -> Unit,
    onOpenDocument: (AboutDocument) -> Unit
) {
    // Only the features row calls onOpenDocument, and it builds a fresh AboutDocument on every
    // tap. The agreement and privacy rows leave the document alone and hand a fixed link to
    // onOpenUrl, so how those pages open is entirely up to the caller.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Features
        AboutDocumentRow(
            icon = Icons.Default.Info,
            title = "功能说明",
            subtitle = "了解剪藏、笔记、同步和备份",
            onClick = {
                onOpenDocument(
                    AboutDocument(
                        title = "功能说明",
                        icon = Icons.Default.Info,
                        intro = "墨集是一座属于自己的阅读知识库，帮助你把网页、想法和阅读痕迹整理成可检索、可持续使用的个人资料库。",
                        sections = listOf(
                            "剪藏与阅读" to "复制网页链接后剪藏正文，支持专注阅读、搜索、收藏，以及在正文中高亮和批注。",
                            "笔记与小记" to "笔记适合长期整理，小记适合快速记录；高亮、批注和心得可以继续插入笔记编辑。",
                            "集目与标签" to "用集目进行归类，用标签做交叉筛选，也可以在回收站中找回误删内容。",
                            "外观与排版" to "设置中的“外观设置”统一管理主题、显示模式、正文字体、字号、行距、段间距和宽度；剪藏还支持对齐与首行缩进。阅读页的全局排版是同一配置的快捷入口。",
                            "同步与备份" to "设置中的“WebDAV 同步”用于配置服务器、自动同步和整站数据交换，也提供整库导出与恢复；导入文章和帮助反馈使用独立入口。建议首次使用前完成一次本地备份。"
                        )
                    )
                )
            }
        )
        // The divider is inset 56dp from the start and 12dp from the end instead of spanning the
        // full row width. Its colour is the theme's outlineVariant at 72% alpha, which makes it
        // lighter than the plain variant colour.
        HorizontalDivider(
            modifier = Modifier.padding(start = 56.dp, end = 12.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.72f)
        )

        // User Agreement
        AboutDocumentRow(
            icon = Icons.Default.Bookmark,
            title = "用户协议",
            subtitle = "使用墨集前请阅读相关约定",
            onClick = {
                onOpenUrl("https://docs.example/agreement.html")
            }
        )
        // This divider repeats the first one's padding and colour as separate literals. Both
        // copies must be edited together, or the two separators between the three rows will no
        // longer match.
        HorizontalDivider(
            modifier = Modifier.padding(start = 56.dp, end = 12.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.72f)
        )

        // Privacy Policy
        AboutDocumentRow(
            icon = Icons.Default.Description,
            title = "隐私政策",
            subtitle = "了解本地数据和主动同步范围",
            onClick = {
                onOpenUrl("https://docs.example/privacy.html")
            }
        )
    }
}
