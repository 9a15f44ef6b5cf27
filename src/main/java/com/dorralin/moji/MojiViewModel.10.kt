package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.ContentSort
import com.dorralin.moji.data.MojiRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MojiViewModel(application: Application) : AndroidViewModel(application) {
    val repository = MojiRepository(application, BuildConfig.DEFAULT_SERVER_URL)
    private val mutableState = MutableStateFlow(MojiUiState())

    companion object

    // Shows the trial-ended message and aborts the calling write operation.
    private fun checkWriteAccess() {
        // The string passed to error() must stay equal to the "write_access_denied" branch in
        // updateContentMetadata's onFailure, which matches on the exception message.
        if (!repository.account.snapshot().writeAccess) {
            // This message is shown only briefly. Under runCatching, onFailure replaces it with
            // the read-only text.
            mutableState.value = mutableState.value.copy(message = "试用已结束，请登录并激活账户后继续编辑")
            error("write_access_denied")
        }
    }

    fun setQuery(query: String) {
        mutableState.value = mutableState.value.copy(
            query = query,
            selectedItem = null,
            selectedDetail = null,
        )
        // Only query changes go through the debounced refresh. Every other filter setter refreshes
        // at once.
        refreshDebounced()
    }

    fun setContentKind(kind: ContentKind?) {
        mutableState.value = mutableState.value.copy(
            contentKind = kind,
            selectedItem = null,
            selectedDetail = null,
        )
        refresh()
    }

    fun setCategoryFilter(value: String?) {
        mutableState.value = mutableState.value.copy(
            contentCategoryFilter = value,
            selectedItem = null,
        )
        refresh()
    }

    fun setTagFilter(value: String?) {
        mutableState.value = mutableState.value.copy(
            contentTagFilter = value,
            selectedItem = null,
        )
        refresh()
    }

    fun setStarredOnly(value: Boolean) {
        mutableState.value = mutableState.value.copy(
            contentStarredOnly = value,
            selectedItem = null,
        )
        refresh()
    }

    fun setContentSort(value: ContentSort) {
        mutableState.value = mutableState.value.copy(
            contentSort = value,
            selectedItem = null,
        )
        refresh()
    }

    fun setQuickNoteSort(value: ContentSort) {
        mutableState.value = mutableState.value.copy(
            quickNotes = emptyList(),
            quickNoteSort = value,
        )
        refresh()
    }

    fun setQuickNoteTagFilter(tags: List<String>) {
        mutableState.value = mutableState.value.copy(
            quickNotes = emptyList(),
            quickNoteTagFilter = tags,
        )
        refresh()
    }

    fun toggleQuickNoteTagFilter(tag: String) {
        val current = mutableState.value.quickNoteTagFilter
        // A tag already in the filter is removed, otherwise it is appended. List minus drops only
        // its first occurrence.
        setQuickNoteTagFilter(if (tag in current) current - tag else current + tag)
    }

    fun clearQuickNoteFilters() {
        mutableState.value = mutableState.value.copy(
            quickNotes = emptyList(),
            quickNoteSort = ContentSort.UPDATED,
            quickNoteTagFilter = emptyList(),
        )
        refresh()
    }

    fun applyQuickNoteFilters(tags: List<String>, sort: ContentSort) {
        mutableState.value = mutableState.value.copy(
            quickNotes = emptyList(),
            quickNoteSort = sort,
            quickNoteTagFilter = tags,
        )
        refresh()
    }

    fun openCollection(category: String? = null, starredOnly: Boolean = false, trashOnly: Boolean = false) {
        // Each open takes a request id one above the last. contentLoading is set in the same copy
        // before refresh runs.
        val requestId = mutableState.value.contentRequestId + 1
        // Opening a collection resets search, sort, tag and assignment filters and leaves
        // selection mode.
        mutableState.value = mutableState.value.copy(
            section = MainSection.COLLECTIONS,
            query = "",
            searchActive = false,
            contentKind = null,
            contentLoading = true,
            contentRequestId = requestId,
            contentFiltersVisible = false,
            contentCategoryFilter = category,
            contentAssignmentFilter = ContentAssignmentFilter.ALL,
            contentTagFilter = null,
            contentStarredOnly = starredOnly,
            contentTrashOnly = trashOnly,
            contentSort = ContentSort.UPDATED,
            contentSortMenuVisible = false,
            selectedItem = null,
            selectedDetail = null,
            contentSelectionMode = false,
            selectedContentKeys = emptySet(),
        )
        refresh()
    }

    fun updateContentMetadata(
        item: ContentItem,
        category: String?,
        tags: List<String>,
        starred: Boolean,
    ) {
        viewModelScope.launch {
            runCatching {
                checkWriteAccess()
                val result = repository.updateContentMetadata(
                    item.kind,
                    item.id,
                    category,
                    tags,
                    starred,
                )
                // The returned item becomes the selection before the list reloads, so the open
                // item shows the saved metadata without waiting for refreshNow.
                mutableState.value = mutableState.value.copy(selectedItem = result)
                refreshNow()
            }.onFailure { error ->
                mutableState.value = mutableState.value.copy(
                    message = when (error.message) {
                        "write_access_denied" -> "试用已结束，当前为只读模式"
                        else -> error.message ?: "内容信息更新失败"
                    },
                )
            }
        }
    }

    fun toggleContentStar(item: ContentItem) {
        // Category and tags pass through unchanged, so only the star flips. The write-access check
        // still applies.
        updateContentMetadata(
            item = item,
            category = item.category,
            tags = item.tags,
            starred = !item.starred,
        )
    }

    fun deleteContent(item: ContentItem) {
        launchTask("内容已移入回收站") {
            repository.deleteContent(item.kind, item.id)
            mutableState.value = mutableState.value.copy(selectedItem = null)
            refreshNow()
        }
    }

}
