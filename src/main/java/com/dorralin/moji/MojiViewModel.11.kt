package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.MojiRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

private val QUICK_NOTE_PAGE_SIZE = 50

class MojiViewModel(application: Application) : AndroidViewModel(application) {
    val repository = MojiRepository(
        MojiDatabase.get(application),
        MojiSecureStore(application),
        application,
    )
    private val mutableState = MutableStateFlow(MojiUiState())
    val state: StateFlow<MojiUiState> = mutableState.asStateFlow()

    companion object

    fun permanentlyDeleteContent(item: ContentItem) {
        launchTask("内容已永久删除") {
            repository.permanentlyDeleteContent(item.kind, item.id)
            // The selection is cleared because the deleted item can no longer be opened.
            mutableState.value = mutableState.value.copy(
                selectedContent = null,
            )
            refreshNow()
        }
    }

    fun discardBlankNewNote(item: ContentItem) {
        launchTask(
            "空白笔记已删除",
            false,
        ) {
            repository.permanentlyDeleteContent(item.kind, item.id)
            // The loading and error state is reset too, so nothing of the discarded note stays on
            // screen.
            mutableState.value = mutableState.value.copy(
                selectedContent = null,
                selectedLoading = false,
                selectedLoadError = null,
            )
            refreshNow()
        }
    }

    fun loadMoreContent() {
        val snapshot = mutableState.value
        if (
            !isContentSection(snapshot.section) ||
            snapshot.loadingMoreContent ||
            !snapshot.contentHasMore
        ) {
            return
        }
        // Set synchronously, before the coroutine starts, so a second call returns at the guard
        // above instead of asking for the same offset twice.
        mutableState.value = snapshot.copy(loadingMoreContent = true)
        viewModelScope.launch {
            runCatching {
                // The offset is the number of items already in the list. With 100 items loaded,
                // this asks for items 100 to 149.
                repository.loadContent(
                    query = snapshot.query,
                    kind = snapshot.contentKind,
                    offset = snapshot.content.size,
                    limit = 50,
                    category = snapshot.categoryFilter,
                    tag = snapshot.tagFilter,
                    starredOnly = snapshot.starredOnly,
                    sort = snapshot.contentSort,
                    trashOnly = snapshot.trashOnly,
                    ungroupedOnly = snapshot.assignmentFilter == ContentAssignmentFilter.GROUPED,
                )
            }.onSuccess { page ->
                val currentNow = mutableState.value
                // Drop the page if the content filters changed while it was loading.
                if (currentNow.matchesContentRequest(snapshot)) {
                    // Rows added or removed between requests can shift offsets and return an item
                    // that is already in the list. Keying on kind and id keeps the first copy, so
                    // existing rows stay in place.
                    val seen = mutableSetOf<String>()
                    val merged = (currentNow.content + page.items).mapNotNull { item ->
                        val key = "${item.kind}:${item.id}"
                        if (seen.add(key)) item else null
                    }
                    mutableState.value = currentNow.copy(
                        content = merged,
                        contentTotal = page.total,
                        contentHasMore = page.hasMore,
                        loadingMoreContent = false,
                    )
                }
            }.onFailure {
                // Only the flag is cleared and contentHasMore is left as it was, so a later call
                // retries the same offset.
                mutableState.value = mutableState.value.copy(
                    loadingMoreContent = false,
                )
            }
        }
    }

    fun loadMoreQuickNotes() {
        val snapshot = mutableState.value
        if (
            snapshot.section != MainSection.QUICK_NOTES ||
            snapshot.loadingMoreQuickNotes ||
            !snapshot.quickNotesHasMore
        ) {
            return
        }
        // Set before launching for the same reason as in loadMoreContent.
        mutableState.value = snapshot.copy(loadingMoreQuickNotes = true)
        viewModelScope.launch {
            runCatching {
                repository.loadQuickNotes(
                    query = snapshot.query,
                    offset = snapshot.quickNotes.size,
                    limit = QUICK_NOTE_PAGE_SIZE,
                    sort = snapshot.quickNoteSort,
                    tag = snapshot.quickNoteTagFilter,
                )
            }.onSuccess { page ->
                val currentNow = mutableState.value
                // Drop the page if the quick note filters changed while it was loading.
                if (
                    currentNow.section == MainSection.QUICK_NOTES &&
                    currentNow.query == snapshot.query &&
                    currentNow.quickNoteSort == snapshot.quickNoteSort &&
                    currentNow.quickNoteTagFilter == snapshot.quickNoteTagFilter
                ) {
                    // Quick notes are keyed by id alone, and the copy already shown wins.
                    val seen = mutableSetOf<String>()
                    val merged = (currentNow.quickNotes + page.items).filter { note ->
                        seen.add(note.id)
                    }
                    mutableState.value = currentNow.copy(
                        quickNotes = merged,
                        quickNotesTotal = page.total,
                        quickNotesHasMore = page.hasMore,
                        loadingMoreQuickNotes = false,
                    )
                }
            }.onFailure {
                mutableState.value = mutableState.value.copy(
                    loadingMoreQuickNotes = false,
                )
            }
        }
    }

}
