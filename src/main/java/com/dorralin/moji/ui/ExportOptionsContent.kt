/*
 * Lays out six export choices as a vertical list of ExportOptionRow items. Each row is wired
 * straight to one caller-supplied callback, so this composable holds no state and runs no export
 * itself. Rows appear in a fixed order: Markdown single file, Markdown bundle, HTML, DOCX, EPUB,
 * PDF. A divider sits between each pair of rows, and none follows the last.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 导出选项列表内容
 *
 * 渲染 Markdown、Markdown 资料包、HTML、DOCX、EPUB、PDF 六个导出选项的列表项。
 *
 * @param onMarkdown 点击 Markdown 导出时的回调
 * @param onMarkdownBundle 点击 Markdown 资料包导出时的回调
 * @param onHtml 点击 HTML 导出时的回调
 * @param onDocx 点击 DOCX 导出时的回调
 * @param onEpub 点击 EPUB 导出时的回调
 * @param onPdf 点击 PDF 导出时的回调
 */
@Composable
fun ExportOptionsContent(
    onMarkdown: () -> Unit,
    onMarkdownBundle: () -> Unit,
    onHtml: () -> Unit,
    onDocx: () -> Unit,
    onEpub: () -> Unit,
    onPdf: () -> Unit
) {
    // The plain Modifier adds no padding, size or scrolling, so the caller's container decides
    // placement and whether the list scrolls.
    Column(modifier = Modifier) {
        ExportOptionRow(
            icon = Icons.Default.Description,
            title = "Markdown 单文件",
            description = "图片内嵌，适合短文章、分享和快速导入",
            onClick = onMarkdown
        )
        // Every divider is inset 52dp from the start edge rather than spanning full width, and
        // uses the outlineVariant theme color. The same settings repeat for all five dividers, so
        // changing their look means editing each one.
        HorizontalDivider(
            modifier = Modifier.padding(start = 52.dp),
            color = MaterialTheme.colorScheme.outlineVariant
        )
        ExportOptionRow(
            icon = Icons.Default.FileDownload,
            title = "Markdown 资料包",
            description = "推荐长期保存和迁移，包含正文与图片资源",
            onClick = onMarkdownBundle
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 52.dp),
            color = MaterialTheme.colorScheme.outlineVariant
        )
        ExportOptionRow(
            icon = Icons.Default.SmartDisplay,
            title = "HTML",
            description = "保留网页结构，可直接浏览",
            onClick = onHtml
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 52.dp),
            color = MaterialTheme.colorScheme.outlineVariant
        )
        // DOCX reuses the Description icon that the Markdown row also uses, so the two rows differ
        // only by their text.
        ExportOptionRow(
            icon = Icons.Default.Description,
            title = "DOCX",
            description = "用于 Word 和办公文档",
            onClick = onDocx
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 52.dp),
            color = MaterialTheme.colorScheme.outlineVariant
        )
        ExportOptionRow(
            icon = Icons.AutoMirrored.Filled.MenuBook,
            title = "EPUB",
            description = "用于电子书阅读器",
            onClick = onEpub
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 52.dp),
            color = MaterialTheme.colorScheme.outlineVariant
        )
        // The row text says saving goes through the system print panel, but this code only
        // forwards the click to onPdf.
        ExportOptionRow(
            icon = Icons.Default.SystemUpdate,
            title = "PDF",
            description = "通过系统打印面板保存",
            onClick = onPdf
        )
    }
}
