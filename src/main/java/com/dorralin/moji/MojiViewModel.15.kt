package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.ClipChangeReason
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.MojiRepository
import com.dorralin.moji.data.PreparedReclip
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MojiViewModel(application: Application) : AndroidViewModel(application) {
    val repository: MojiRepository = MojiRepository(application)

    internal val mutableState = MutableStateFlow(MojiUiState())
    private var pendingReclip: PreparedReclip? = null

    fun reclip(id: String) {
        val current = mutableState.value
        // Only one re-clip runs at a time, and none starts while a prompt is still waiting for an
        // answer.
        if (current.loading || current.clipLoading || current.reclipLoading || current.reclipPrompt != null) {
            return
        }

        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                reclipLoading = true,
                reclipPrompt = null,
                message = null
            )
            try {
                val prepared = repository.prepareReclip(id)
                if (!prepared.assessment.significant) {
                    applyPreparedReclip(prepared)
                    return@launch
                }
                // A significant change needs the user's confirmation before it replaces the clip.
                pendingReclip = prepared
                mutableState.value = mutableState.value.copy(
                    reclipLoading = false,
                    reclipPrompt = ReclipPrompt(
                        clipId = id,
                        reason = prepared.assessment.reason ?: ClipChangeReason.LARGE_CHANGE,
                        oldTextLength = prepared.assessment.oldTextLength,
                        newTextLength = prepared.assessment.newTextLength,
                        similarity = prepared.assessment.similarity
                    )
                )
            } catch (cause: CancellationException) {
                // Rethrow so cancelling the scope stops the coroutine instead of showing up as an
                // error message.
                throw cause
            } catch (cause: Exception) {
                pendingReclip = null
                val message = cause.message ?: "重新抓取失败，请稍后重试"
                // Failures saying no article body was found (login, list or unsupported page)
                // become an EMPTY prompt rather than a plain error.
                if (isNoContentReclipMessage(message)) {
                    mutableState.value = mutableState.value.copy(
                        reclipLoading = false,
                        reclipPrompt = ReclipPrompt(
                            clipId = id,
                            reason = ClipChangeReason.EMPTY
                        )
                    )
                } else {
                    mutableState.value = mutableState.value.copy(
                        reclipLoading = false,
                        message = message
                    )
                }
            }
        }
    }

    fun confirmReclip() {
        val prompt = mutableState.value.reclipPrompt ?: return
        // Confirming an EMPTY prompt means trying again; the prompt is cleared first because
        // reclip() returns early while one is showing.
        if (prompt.reason == ClipChangeReason.EMPTY) {
            pendingReclip = null
            mutableState.value = mutableState.value.copy(
                reclipPrompt = null
            )
            reclip(prompt.clipId)
            return
        }

        val prepared = pendingReclip
        // No prepared result is held, so there is nothing to apply and the prompt is closed as a
        // cancel.
        if (prepared == null) {
            cancelReclip()
            return
        }

        pendingReclip = null
        // Clearing the prompt before launching makes a second confirm return at the null check, so
        // the result is applied at most once.
        mutableState.value = mutableState.value.copy(
            reclipLoading = true,
            reclipPrompt = null,
            message = null
        )
        viewModelScope.launch {
            try {
                applyPreparedReclip(prepared)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                mutableState.value = mutableState.value.copy(
                    reclipLoading = false,
                    message = cause.message ?: "重新抓取失败，已保留原剪藏"
                )
            }
        }
    }

    fun cancelReclip() {
        val prepared = pendingReclip
        pendingReclip = null
        mutableState.value = mutableState.value.copy(
            reclipLoading = false,
            reclipPrompt = null,
            message = "已保留原剪藏，没有覆盖现有内容"
        )
        // The prepared result was never applied, so the repository is told to drop it.
        if (prepared != null) {
            viewModelScope.launch {
                repository.discardPreparedReclip(prepared)
            }
        }
    }

    private suspend fun applyPreparedReclip(prepared: PreparedReclip) {
        val updated = repository.applyReclip(prepared)
        val current = mutableState.value
        val selected = current.selectedContent
        // Show the re-clipped item if it is the clip currently open.
        mutableState.value = current.copy(
            selectedContent = if (selected?.kind != ContentKind.CLIP || selected.id != updated.id) selected else updated
        )
        refreshNow()
        // State is read again because refreshNow() may have replaced it.
        mutableState.value = mutableState.value.copy(
            reclipLoading = false,
            message = "正文已重新抓取"
        )
    }

    private fun isNoContentReclipMessage(message: String): Boolean {
        return listOf("未识别到有效文章正文", "登录页", "列表页", "不支持剪藏", "页面可能需要登录").any {
            message.contains(it)
        }
    }
}
