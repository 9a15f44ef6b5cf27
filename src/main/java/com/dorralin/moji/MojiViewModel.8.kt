package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.MojiRepository
import kotlinx.coroutines.flow.MutableStateFlow

class MojiViewModel(application: Application) : AndroidViewModel(application) {

    val repository = MojiRepository(application)
    private val mutableState = MutableStateFlow(MojiUiState())

    fun restoreQuickNote(id: String) {
        launchTask("小记已恢复") {
            checkWriteAccess()
            repository.restoreQuickNote(id)
            // The editor closes before the refresh.
            closeQuickNoteEditor()
            refreshNow()
        }
    }

    fun restoreQuickNotes(ids: Set<String>) {
        // An empty set returns before any task starts, so there is no write check, refresh or
        // message.
        if (ids.isEmpty()) return
        launchTask("已恢复 ${ids.size} 条小记") {
            checkWriteAccess()
            repository.restoreQuickNotes(ids)
            refreshNow()
        }
    }

    fun emptyTrash() {
        launchTask("回收站已清空") {
            checkWriteAccess()
            repository.emptyTrash()
            refreshNow()
        }
    }

    /**
     * Turning the mode on or off always drops the current selection. With no argument, the mode
     * flips.
     */
    fun toggleSelectionMode(enabled: Boolean = !mutableState.value.selectionMode) {
        mutableState.value = mutableState.value.copy(
            selectionMode = enabled,
            selectedIds = emptySet(),
        )
    }

    // Selection mode stays on only while at least one item is selected.
    fun toggleContentSelection(item: ContentItem) {
        val selected = mutableState.value.selectedIds.toMutableSet()
        // add returns false when the id is already present, so selecting it again removes it.
        if (!selected.add(item.id)) {
            selected.remove(item.id)
        }
        mutableState.value = mutableState.value.copy(
            selectionMode = selected.isNotEmpty(),
            selectedIds = selected,
        )
    }

    fun clearSelection() {
        mutableState.value = mutableState.value.copy(
            selectionMode = false,
            selectedIds = emptySet(),
        )
    }

    fun batchDelete() {
        launchTask("已移入回收站") {
            checkWriteAccess()
            val selected = mutableState.value.selectedIds
            // Only selected ids that match an item in the loaded content are acted on. Any other
            // selected id is skipped, and each item's own kind is passed with its id.
            mutableState.value.content.filter { it.id in selected }.forEach { item ->
                repository.deleteContent(item.kind, item.id)
            }
            clearSelection()
            refreshNow()
        }
    }

    fun batchPermanentlyDelete() {
        launchTask("已永久删除") {
            checkWriteAccess()
            val selected = mutableState.value.selectedIds
            // Same filtering as batchDelete: selected ids missing from the loaded content are
            // skipped.
            mutableState.value.content.filter { it.id in selected }.forEach { item ->
                repository.permanentlyDeleteContent(item.kind, item.id)
            }
            clearSelection()
            refreshNow()
        }
    }

    fun batchRestore() {
        launchTask("已恢复") {
            checkWriteAccess()
            val selected = mutableState.value.selectedIds
            // Same filtering as batchDelete, with each match restored by its own kind.
            mutableState.value.content.filter { it.id in selected }.forEach { item ->
                repository.restoreContent(item.kind, item.id)
            }
            clearSelection()
            refreshNow()
        }
    }

}
