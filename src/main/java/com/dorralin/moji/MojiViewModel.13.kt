package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dorralin.moji.data.MojiRepository
import kotlinx.coroutines.flow.MutableStateFlow

class MojiViewModel(application: Application) : AndroidViewModel(application) {
    val repository = MojiRepository(application)
    private val mutableState = MutableStateFlow(MojiUiState())

    fun saveQuickNote(
        id: String?,
        content: String,
        pinned: Boolean,
        tags: List<String>?,
        contentHtml: String?
    ) = launchTask("小记已保存") {
        val saved = repository.saveQuickNote(id, content, pinned, contentHtml, tags)
        // Close first: the copy below reads the state after closing, so the editor stays closed.
        closeQuickNoteEditor()
        // Bumping the token makes each save a distinct state even when the same note is saved
        // twice, so the scroll to the saved note fires again.
        mutableState.value = mutableState.value.copy(
            quickNoteScrollTargetId = saved.id,
            quickNoteScrollToken = mutableState.value.quickNoteScrollToken + 1L
        )
        refreshNow()
        Unit
    }

    fun setQuickNotePinned(id: String, pinned: Boolean) {
        // Pin toggles run without a success message.
        launchTask(null) {
            val updated = repository.setQuickNotePinned(id, pinned)
            mutableState.value = mutableState.value.copy(editingQuickNote = updated)
            refreshNow()
            Unit
        }
    }

    fun convertQuickNoteToNote(
        id: String?,
        content: String,
        pinned: Boolean,
        tags: List<String>? = null,
        contentHtml: String? = null
    ) = launchTask("已转为笔记，原小记已移入回收站") {
        val note = repository.convertQuickNoteToNote(id, content, pinned, contentHtml, tags)
        // Switch to the notes section with fresh browse state, then open the converted note in
        // place of the quick-note editor.
        mutableState.value = resetBrowseStateFor(mutableState.value, MainSection.NOTES).copy(
            editingItem = note,
            editingQuickNote = null,
            quickNoteOpeningSplash = false
        )
        refreshNow()
    }

    fun deleteQuickNote(id: String) = launchTask("小记已移入回收站") {
        repository.deleteQuickNote(id)
        closeQuickNoteEditor()
        refreshNow()
    }

    fun deleteQuickNotes(ids: Set<String>) {
        // An empty selection launches no task and shows no message.
        if (ids.isEmpty()) return
        launchTask("已移入回收站 ${ids.size} 条小记") {
            checkWriteAccess()
            repository.deleteQuickNotes(ids)
            refreshNow()
        }
    }

    fun permanentlyDeleteQuickNote(id: String) = launchTask("小记已永久删除") {
        checkWriteAccess()
        repository.permanentlyDeleteQuickNote(id)
        closeQuickNoteEditor()
        refreshNow()
    }

    fun permanentlyDeleteQuickNotes(ids: Set<String>) {
        // An empty selection launches no task and shows no message.
        if (ids.isEmpty()) return
        launchTask("已永久删除 ${ids.size} 条小记") {
            // Access is checked before anything is permanently removed.
            checkWriteAccess()
            repository.permanentlyDeleteQuickNotes(ids)
            refreshNow()
        }
    }

}
