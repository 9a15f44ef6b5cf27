package com.dorralin.moji

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentSort
import com.dorralin.moji.data.MojiRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MojiViewModel(application: Application) : AndroidViewModel(application) {
    val repository = MojiRepository(application)
    private val mutableState = MutableStateFlow(MojiUiState())

    fun exportBinary(item: ContentItem, format: String, uri: Uri) {
        launchTask("已导出", false) { exportBinaryWork(format = format, item, this@MojiViewModel, uri) }
    }

    suspend fun printableHtml(item: ContentItem): String = withContext(Dispatchers.IO) { printableHtmlWork(item, viewModel = this@MojiViewModel) }

    fun importUris(uris: List<Uri>) {
        // An empty selection returns without starting a task.
        if (uris.isEmpty()) return
        // No success message is passed because the message is built below from the insert count
        // and warnings.
        launchTask(successMessage = null) {
            checkWriteAccess()
            val parsed = withContext(Dispatchers.IO) { parseUris(uris) }
            val inserted = repository.importNotes(parsed.documents)
            mutableState.value = mutableState.value.copy(message = importResultMessage("已导入", inserted, parsed.warnings))
            refreshNow()
        }
    }

    fun importTree(uri: Uri) {
        launchTask(successMessage = null) {
            checkWriteAccess()
            val parsed = withContext(Dispatchers.IO) { parseTree(uri) }
            val inserted = repository.importNotes(parsed.documents)
            mutableState.value = mutableState.value.copy(message = importResultMessage("已从文件夹导入", inserted, parsed.warnings))
            refreshNow()
        }
    }

    /**
     * With 5 warnings the first two are joined with "；" and the other 3 are counted, and with zero
     * inserted the summary says nothing was importable.
     */
    private fun importResultMessage(prefix: String, inserted: Int, warnings: List<String>): String {
        val summary = if (inserted > 0) "$prefix $inserted 篇笔记" else "$prefix：没有可导入的笔记"
        if (warnings.isEmpty()) return summary
        val first = warnings.take(2).joinToString("；")
        val remainder = if (warnings.size > 2) "；另有 ${warnings.size - 2} 项警告" else ""
        return "$summary；${warnings.size} 项跳过/警告：$first$remainder"
    }

    fun moveContent(item: ContentItem, delta: Int) {
        val state = mutableState.value
        // Reordering is only allowed on the unfiltered collection list in manual sort, so any
        // kind, assignment, query, category, tag, star or trash filter, or another sort, rejects
        // the move with a message.
        if (state.section != MainSection.COLLECTIONS ||
            state.contentKind != null ||
            state.assignmentFilter != ContentAssignmentFilter.ALL ||
            state.query.isNotBlank() ||
            state.categoryFilter != null ||
            state.tagFilter != null ||
            state.starredOnly ||
            state.trashOnly ||
            state.contentSort != ContentSort.MANUAL
        ) {
            mutableState.value = state.copy(
                message = "仅能在全部内容的手动顺序中调整",
            )
            return
        }
        launchTask(successMessage = null) {
            // A null result ends the task without touching the state.
            val result = repository.moveContent(item, delta) ?: return@launchTask
            // Only the first 50 items are shown, e.g. 120 results give 50 visible, a visibleCount
            // of 120 and canLoadMore true.
            mutableState.value = mutableState.value.copy(
                visible = result.take(50),
                visibleCount = result.size,
                canLoadMore = result.size > 50,
                contentSort = ContentSort.MANUAL,
                message = "已调整手动顺序",
            )
        }
    }

    fun createCategory(name: String) = launchTask(successMessage = "集目已创建") {
        checkWriteAccess()
        repository.createCategory(name)
        refreshNow()
    }

    fun renameCategory(oldName: String, newName: String) = launchTask(successMessage = "集目已重命名") {
        checkWriteAccess()
        repository.renameCategory(oldName, newName)
        refreshNow()
    }

    fun deleteCategory(name: String) = launchTask(successMessage = "集目已删除") {
        checkWriteAccess()
        repository.deleteCategory(name)
        refreshNow()
    }
}

private fun MojiViewModel.exportBinaryWork(format: String, item: ContentItem, viewModel: MojiViewModel, uri: Uri) {
    val resolver = viewModel.getApplication<Application>().contentResolver
    when {
        // A null output stream raises an error, as does any format other than PDF or DOCX.
        isPdf(format) -> resolver.openOutputStream(uri)?.use { PdfWriter.writePdf(it, item) }
            ?: error("无法打开导出文件")

        isDocx(format) -> resolver.openOutputStream(uri, "w")?.use { DocxWriter.writeDocx(it, item) }
            ?: error("无法打开导出文件")

        else -> error("暂不支持该导出格式")
    }
}

private fun MojiViewModel.printableHtmlWork(item: ContentItem, viewModel: MojiViewModel): String {
    val context = viewModel.getApplication<Application>()
    // The "{{editor}}" placeholder is removed from spreadsheet HTML, and a missing cell raises an
    // error.
    return if (item.kind == ContentKind.WASM) {
        val cell = repository.getWasmNumberCell(item.id) ?: error("未找到表格内容")
        HtmlRenderer.renderSpreadsheetHtml(context, spreadsheetCacheKey(item), cell, settings = repository.readSettings())
            .replace("{{editor}}", "")
    } else {
        HtmlRenderer.renderHtml(context, item, settings = repository.readSettings())
    }
}
