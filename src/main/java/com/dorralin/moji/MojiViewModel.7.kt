package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.MojiRepository
import kotlinx.coroutines.flow.MutableStateFlow

// Tag and annotation actions (create, rename and delete tags; annotate, update and delete
// annotations; restore content). Each action checks write access, runs a repository call,
// publishes the affected item where needed, and then refreshes. Members used here but
// declared in the rest of the class:
//   fun checkWriteAccess()
//   private suspend fun refreshNow()
//   fun launchTask(message: String?, ..., block: suspend () -> Unit)
class MojiViewModel(application: Application) : AndroidViewModel(application) {
    val mutableState = MutableStateFlow(MojiUiState())
    val repository = MojiRepository(application)

    fun createTag(name: String) {
        launchTask("标签已新建") {
            // Write access is checked first, ahead of any repository write, as in every action
            // here.
            checkWriteAccess()
            repository.createTag(name)
            refreshNow()
        }
    }

    fun renameTag(oldName: String, newName: String) {
        launchTask("标签已重命名") {
            checkWriteAccess()
            repository.renameTag(oldName, newName)
            refreshNow()
        }
    }

    fun deleteTag(name: String) {
        launchTask("标签已删除") {
            checkWriteAccess()
            repository.deleteTag(name)
            refreshNow()
        }
    }

    fun annotateClip(
        item: ContentItem,
        quote: String,
        note: String?,
        color: String,
        position: Int?,
        annotationId: String? = null,
        showSuccess: Boolean = true,
    ) {
        // With showSuccess false the task gets a null message instead of the success text; the
        // annotation actions pass flag = false, while tag actions and restore leave it at its
        // default.
        launchTask(if (showSuccess) "高亮已保存" else null, flag = false) {
            checkWriteAccess()
            val updatedItem = repository.annotateClip(item.id, quote, note, color, position, annotationId)
            // The item returned by the repository replaces selectedItem before refreshNow, so the
            // open item shows the change without waiting for the refresh.
            mutableState.value = mutableState.value.copy(selectedItem = updatedItem)
            refreshNow()
        }
    }

    fun updateAnnotation(item: ContentItem, annotationId: String, note: String?, color: String, showSuccess: Boolean = true) {
        launchTask(if (showSuccess) "批注已更新" else null, flag = false) {
            checkWriteAccess()
            val updatedItem = repository.updateAnnotation(item.id, annotationId, note, color)
            mutableState.value = mutableState.value.copy(selectedItem = updatedItem)
            refreshNow()
        }
    }

    fun deleteAnnotation(item: ContentItem, annotationId: String) {
        launchTask("批注已删除", flag = false) {
            checkWriteAccess()
            val updatedItem = repository.deleteAnnotation(item.id, annotationId)
            mutableState.value = mutableState.value.copy(selectedItem = updatedItem)
            refreshNow()
        }
    }

    fun restoreContent(item: ContentItem) {
        launchTask("已恢复") {
            checkWriteAccess()
            repository.restoreContent(item.kind, item.id)
            // Unlike the annotation actions, restore clears the selection instead of publishing a
            // returned item.
            mutableState.value = mutableState.value.copy(selectedItem = null)
            refreshNow()
        }
    }

}
