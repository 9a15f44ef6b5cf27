package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.MojiRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MojiViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MojiRepository(application)
    private val mutableState = MutableStateFlow(MojiUiState())

    private var refreshJob: Job? = null

    fun refreshAfterResume()
    {
        refreshAccountState()
        repository.invalidateSearchIndex()
        val counts = repository.webDavSync.packetFailureCounts()
        mutableState.value = mutableState.value.copy(
            webDavConfig = repository.webDavSync.config(),
            autoSyncEnabled = repository.webDavSync.autoSyncEnabled(),
            lastSyncAtMillis = repository.webDavSync.lastSyncAt(),
            failedPacketCount = counts.failed,
            quarantinedPacketCount = counts.quarantined,
        )
        refresh()
    }

    private fun refreshDebounced() {
        refreshJob?.cancel()
        // Each call cancels the pending job, so a burst of calls less than 180 ms apart runs only
        // the last one.
        refreshJob = viewModelScope.launch {
            delay(180L)
            refreshNow()
        }
    }

    private suspend fun refreshNow() {
        val snapshot = mutableState.value
        val contentPage = if (snapshot.section.isContentSection()) {
            repository.loadContent(
                query = snapshot.query,
                kind = snapshot.contentKind,
                limit = 50,
                category = snapshot.categoryFilter,
                tag = snapshot.tagFilter,
                starredOnly = snapshot.starredOnly,
                sort = snapshot.contentSort,
                trashOnly = snapshot.trashOnly,
                unassignedOnly = snapshot.assignmentFilter == ContentAssignmentFilter.GROUPED,
            )
        } else {
            null
        }
        val quickNotePage = if (snapshot.section == MainSection.QUICK_NOTES) {
            repository.loadQuickNotes(
                query = snapshot.query,
                limit = 50,
                sort = snapshot.quickNoteSort,
                tag = snapshot.quickNoteTagFilter,
            )
        } else {
            null
        }
        // Tag counts also fill the tag cloud below, which keeps only the first element of each
        // pair.
        val quickNoteTagCounts = if (snapshot.section == MainSection.QUICK_NOTES) {
            repository.quickNoteTagCounts()
        } else {
            null
        }
        val collectionCounts = if (snapshot.section.isContentSection()) {
            repository.contentCollectionCounts()
        } else {
            null
        }

        // State is read again here because the loads above may suspend, and the user can change
        // filters or section meanwhile.
        val current = mutableState.value
        // Drop the results if the filters changed while loading.
        if (!matchesRefreshSnapshot(current, snapshot)) return
        // The open entry is reloaded by kind and id so it reflects edits; with nothing selected it
        // stays null.
        val selectedContentEntry = current.selectedContent?.let { repository.loadContentItem(it.kind, it.id) }

        // A page that was not loaded (null) keeps the current list and total, but its hasMore flag
        // always becomes false.
        mutableState.value = current.copy(
            content = contentPage?.items ?: current.content,
            contentTotal = contentPage?.total ?: current.contentTotal,
            contentHasMore = contentPage?.hasMore == true,
            collectionCounts = collectionCounts ?: current.collectionCounts,
            availableCategories = if (snapshot.section.isContentSection()) repository.contentCategories() else current.availableCategories,
            availableTags = if (snapshot.section.isContentSection()) repository.contentTags() else current.availableTags,
            quickNotes = quickNotePage?.items ?: current.quickNotes,
            quickNotesTotal = quickNotePage?.total ?: current.quickNotesTotal,
            quickNotesHasMore = quickNotePage?.hasMore == true,
            quickNoteTagCounts = quickNoteTagCounts ?: current.quickNoteTagCounts,
            quickNoteTagCloud = quickNoteTagCounts?.map { it.first } ?: current.quickNoteTagCloud,
            selectedContent = selectedContentEntry,
        )
    }

    private fun launchTask(
        successMessage: String,
        requiresWrite: Boolean = true,
        showLoading: Boolean = true,
        block: suspend () -> Unit,
    ) {
        viewModelScope.launch {
            // With read-only state a write task returns at once, so it sets neither loading nor
            // the success message.
            if (requiresWrite && mutableState.value.readOnly) return@launch
            if (showLoading) {
                mutableState.value = mutableState.value.copy(loading = true)
            }
            try {
                block()
                // The message is set only when block completes; if it throws, the exception leaves
                // the coroutine without a message.
                mutableState.value = mutableState.value.copy(message = successMessage)
            } finally {
                if (showLoading) {
                    mutableState.value = mutableState.value.copy(loading = false)
                }
            }
        }
    }

    private fun matchesRefreshSnapshot(
        current: MojiUiState,
        snapshot: MojiUiState,
    ): Boolean {
        return if (snapshot.section.isContentSection()) {
            matchesContentRequest(current, snapshot)
        } else if (snapshot.section == MainSection.QUICK_NOTES) {
            current.section == snapshot.section &&
                current.query == snapshot.query &&
                current.quickNoteSort == snapshot.quickNoteSort &&
                current.quickNoteTagFilter == snapshot.quickNoteTagFilter
        } else {
            // Sections with no filters only need the section itself to be unchanged.
            current.section == snapshot.section
        }
    }

    private fun matchesContentRequest(
        current: MojiUiState,
        snapshot: MojiUiState,
    ): Boolean {
        // A different contentRequestId discards an in-flight load even when every filter still
        // matches.
        return current.section.isContentSection() &&
            current.contentRequestId == snapshot.contentRequestId &&
            current.section == snapshot.section &&
            current.query == snapshot.query &&
            current.contentKind == snapshot.contentKind &&
            current.categoryFilter == snapshot.categoryFilter &&
            current.assignmentFilter == snapshot.assignmentFilter &&
            current.tagFilter == snapshot.tagFilter &&
            current.starredOnly == snapshot.starredOnly &&
            current.trashOnly == snapshot.trashOnly &&
            current.contentSort == snapshot.contentSort
    }

    companion object
}
