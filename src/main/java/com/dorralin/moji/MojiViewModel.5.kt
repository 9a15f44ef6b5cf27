package com.dorralin.moji

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.MojiRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// This file shows part of the class MojiViewModel: saving notes and clip details,
// exporting and restoring backups, and exporting content.
// Members used here but declared in other parts:
//   fun checkWriteAccess()
//   suspend fun refreshNow()
//   fun launchTask(message, two Boolean flags with defaults, block: suspend () -> Unit)
class MojiViewModel(application: Application) : AndroidViewModel(application) {
    val repository = MojiRepository(application)
    private val mutableState = MutableStateFlow(MojiUiState())
    private val noteSaveMutex = Mutex()

    companion object

    suspend fun saveNoteNow(item: ContentItem, title: String, body: String): Result<ContentItem> {
        return try {
            checkWriteAccess()
            // The mutex serialises saves, so the repository update, state change and refresh of
            // one save never interleave with another.
            val saved = noteSaveMutex.withLock {
                val saved = repository.updateNote(
                    itemId = item.id,
                    title = title,
                    body = body,
                    category = item.category,
                    tags = item.tags,
                    starred = item.starred
                )
                // The selection may change while the update suspends, so the dirty flag is cleared
                // only if the same item (id and kind) is still selected.
                mutableState.value.selectedContent?.takeIf { it.id == item.id && it.kind == item.kind }?.let {
                    mutableState.value = mutableState.value.copy(noteDirty = false, selectedContent = saved)
                }
                refreshNow()
                saved
            }
            Result.success(saved)
        } catch (e: CancellationException) {
            // Cancellation is passed on, not turned into a failed result
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
    fun saveNoteDetached(item: ContentItem, title: String, body: String) {
        viewModelScope.launch {
            saveNoteNow(item, title, body).onFailure {
                val message = it.message ?: "笔记保存失败"
                // A failure whose message is exactly "write_access_denied" never reaches
                // errorMessage. A null message shows the fallback text.
                if (message != "write_access_denied") {
                    mutableState.value = mutableState.value.copy(errorMessage = message)
                }
            }
        }
    }
    fun updateClipDetails(
        item: ContentItem,
        title: String,
        memo: String?,
        category: String? = item.category,
        tags: List<String> = item.tags,
        starred: Boolean = item.starred
    ) {
        launchTask("剪藏已保存") {
            checkWriteAccess()
            val saved = repository.updateClipDetails(item.id, title, memo, category, tags, starred)
            mutableState.value = mutableState.value.copy(selectedContent = saved)
            refreshNow()
        }
    }
    fun writeBackup(uri: Uri) {
        launchTask("备份已导出", false) {
            val bytes = withContext(Dispatchers.IO) {
                repository.exportData()
            }
            withContext(Dispatchers.IO) {
                val app = getApplication<Application>()
                // "rwt" truncates the target, so a shorter backup leaves none of the old file's
                // bytes behind. The plain open is tried only when the provider returns null for
                // "rwt".
                app.contentResolver.openOutputStream(uri, "rwt")?.use { it.write(bytes) }
                    ?: app.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                    ?: error("无法写入备份文件")
            }
        }
    }
    fun restoreBackup(uri: Uri) {
        launchTask("备份已恢复，请重新确认云端同步基线") {
            checkWriteAccess()
            val bytes = withContext(Dispatchers.IO) {
                // use accepts a null stream, so the null check runs inside it and the stream is
                // closed before restoring.
                getApplication<Application>().contentResolver.openInputStream(uri).use { raw ->
                    require(raw != null) { "无法读取备份文件" }
                    raw.readBytes()
                }
            }
            withContext(Dispatchers.IO) {
                repository.restoreData(bytes)
            }
            refreshNow()
        }
    }
    fun exportContent(item: ContentItem, markdown: Boolean, uri: Uri) {
        launchTask("已导出", false) {
            // Re-reading picks up edits saved after the item was captured. It falls back to the
            // passed item when the id is no longer found.
            val latest = repository.getContent(item.id) ?: item
            val file = if (markdown) latest.markdownBody else latest.rawBody
            val app = getApplication<Application>()
            val output = app.contentResolver.openOutputStream(uri, "rwt")
                ?: app.contentResolver.openOutputStream(uri)
                ?: error("无法写入导出文件")
            // toByteArray() encodes as UTF-8.
            output.use { it.write(file.toByteArray()) }
        }
    }
}
