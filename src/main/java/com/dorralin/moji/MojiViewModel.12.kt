package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.MojiRepository
import com.dorralin.moji.data.QuickNote
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MojiViewModel(application: Application) : AndroidViewModel(application) {
    val repository = MojiRepository(MojiDatabase.get(application), application)
    private val mutableState = MutableStateFlow(MojiUiState())
    val state: StateFlow<MojiUiState> = mutableState.asStateFlow()
    /**
     * Bumped on every selection, including clearing, so a load applies its result only while the
     * counter still matches its own value.
     */
    private var contentSelectionOperation = 0L

    companion object

    fun selectContent(item: ContentItem?) {
        if (item == null) {
            // Incrementing here makes any load still in flight discard its result instead of
            // reopening the reader.
            contentSelectionOperation += 1
            mutableState.value = mutableState.value.copy(
                selectedContent = null,
                contentReaderLoading = false,
                referenceReturnContent = null,
            )
            return
        }
        val selectionOperation = ++contentSelectionOperation
        // Captured before loading so the result can be checked against any newer content request.
        val requestId = mutableState.value.contentRequestId
        mutableState.value = mutableState.value.copy(
            contentReaderLoading = true,
        )
        viewModelScope.launch {
            val content = repository.loadContentItem(item.kind, item.id)
            val current = mutableState.value
            // 加载期间若已有新的请求或新的选择，丢弃此次结果。
            if (current.contentRequestId != requestId || selectionOperation != contentSelectionOperation) return@launch
            mutableState.value = current.copy(
                selectedContent = content,
                contentReaderLoading = false,
                referenceReturnContent = null,
            )
        }
    }

    fun openClipReference(clipId: String) {
        val current = mutableState.value
        viewModelScope.launch {
            val referencedClip = repository.loadActiveClipReference(clipId)
            if (referencedClip == null) {
                mutableState.value = current.copy(toast = "来源剪藏不存在或已移入回收站")
                return@launch
            }
            // Only a NOTE is kept as the back target. Opening a clip from any other kind leaves
            // nothing to return to.
            mutableState.value = current.copy(
                selectedContent = referencedClip,
                referenceReturnContent = current.selectedContent?.takeIf { it.kind == ContentKind.NOTE },
            )
        }
    }

    fun navigateBackFromContent() {
        val current = mutableState.value
        val backTarget = current.referenceReturnContent
        // With no back target, going back closes the reader instead of reloading an item.
        if (backTarget == null) {
            mutableState.value = current.copy(selectedContent = null, referenceReturnContent = null)
            return
        }
        viewModelScope.launch {
            val restored = repository.loadContentItem(backTarget.kind, backTarget.id)
            mutableState.value = current.copy(
                selectedContent = restored, referenceReturnContent = null,
            )
        }
    }

    // ── 快速笔记 ──

    fun openQuickNote(note: QuickNote? = null) {
        mutableState.value = mutableState.value.copy(
            editingQuickNote = note,
            quickNoteIsNew = note == null,
        )
        viewModelScope.launch {
            // A failed tag query yields an empty cloud, so the editor still opens.
            val tags = runCatching { repository.quickNoteTagCloud() }.getOrElse { emptyList() }
            // Reads the state afresh so the editor fields set above are kept.
            mutableState.value = mutableState.value.copy(quickNoteTagCloud = tags)
        }
    }

    fun closeQuickNoteEditor() {
        mutableState.value = mutableState.value.copy(
            editingQuickNote = null,
            quickNoteIsNew = false,
        )
    }

}
