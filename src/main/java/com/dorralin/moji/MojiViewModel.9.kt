package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.MojiRepository
import kotlinx.coroutines.flow.MutableStateFlow

class MojiViewModel(app: Application) : AndroidViewModel(app) {
    val repository = MojiRepository(app.applicationContext)
    private val mutableState = MutableStateFlow(MojiUiState())

    fun batchMoveToNewCategory(category: String) {
        // Surrounding whitespace is trimmed; blank names return before any task starts.
        val cleanCategory = category.trim()
        if (cleanCategory.isBlank()) return
        launchTask("已新建集目并归集") {
            checkWriteAccess()
            // The category is created before any item is moved into it.
            repository.createCategory(cleanCategory)
            // Selection and content are read once at the start; selected ids missing from the
            // loaded content are skipped.
            val currentSelectedIds = mutableState.value.selectedIds
            val selectedItems = mutableState.value.content.filter { it.id in currentSelectedIds }
            for (item in selectedItems) {
                val updated = repository.updateContentMetadata(item.kind, item.id, cleanCategory, item.tags, item.starred)
                // Each update replaces selectedItem in turn, so after the loop it holds the last
                // item moved.
                mutableState.value = mutableState.value.copy(selectedItem = updated)
            }
            // Reached only if every update succeeded; a throw leaves the selection in place.
            clearSelection()
            refreshNow()
        }
    }

    fun batchMove(category: String?) {
        launchTask("已批量归集") {
            checkWriteAccess()
            val currentSelectedIds = mutableState.value.selectedIds
            val selectedItems = mutableState.value.content.filter { it.id in currentSelectedIds }
            for (item in selectedItems) {
                val updated = repository.updateContentMetadata(item.kind, item.id, category, item.tags, item.starred)
                mutableState.value = mutableState.value.copy(selectedItem = updated)
            }
            clearSelection()
            refreshNow()
        }
    }

    fun batchAddTags(tags: List<String>) {
        launchTask("已批量添加标签") {
            checkWriteAccess()
            val currentSelectedIds = mutableState.value.selectedIds
            val selectedItems = mutableState.value.content.filter { it.id in currentSelectedIds }
            for (item in selectedItems) {
                // distinct() keeps first occurrences in order, e.g. tags [a, b] plus [b, c] are
                // saved as [a, b, c].
                val newTags = item.tags + tags
                repository.updateContentMetadata(
                    item.kind, item.id, item.category, newTags.distinct(), item.starred,
                )
            }
            clearSelection()
            refreshNow()
        }
    }

    // Reports through onFinished whether appending the reference, the optional
    // annotation and the refresh all succeeded; on failure the error is rethrown.
    fun appendClipReference(
        item: ContentItem,
        noteId: String,
        referenceHtml: String,
        annotation: ClipAnnotationDraft? = null,
        onFinished: ((Boolean) -> Unit)? = null,
    ) {
        launchTask("已插入笔记", showProgress = false) {
            var ok = false
            try {
                checkWriteAccess()
                repository.appendClipReference(noteId, referenceHtml)
                if (annotation != null) {
                    val updated = repository.annotateClip(
                        item.id,
                        annotation.quote,
                        annotation.note,
                        annotation.color,
                        annotation.position,
                        clipId = annotation.id,
                    )
                    mutableState.value = mutableState.value.copy(selectedItem = updated)
                }
                refreshNow()
                // Set only after the refresh returns, so a throw at any earlier step reports
                // false.
                ok = true
            } finally {
                onFinished?.invoke(ok)
            }
        }
    }

}
