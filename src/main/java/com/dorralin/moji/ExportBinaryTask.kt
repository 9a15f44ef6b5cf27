package com.dorralin.moji

import android.app.Application
import android.net.Uri

import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ExportService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportBinaryTask(
    private val viewModel: MojiViewModel,
    private val item: ContentItem,
    private val format: String,
    private val uri: Uri,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val bytes = withContext(Dispatchers.IO) {
            // Only docx, epub and markdown_bundle are accepted; any other format throws before the
            // output file is opened.
            when (format) {
                "docx" -> ExportService.docx(item, viewModel.repository::readAsset)
                "epub" -> ExportService.epub(item, viewModel.repository)
                "markdown_bundle" -> ExportService.markdownBundle(item, viewModel.repository::readAsset)
                else -> error("不支持的导出格式")
            }
        }
        withContext(Dispatchers.IO) {
            // "wt" truncates an existing file, so no old bytes remain after a shorter export. A
            // null stream throws.
            viewModel.getApplication<Application>().contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
                ?: error("无法写入导出文件")
        }
    }
}
