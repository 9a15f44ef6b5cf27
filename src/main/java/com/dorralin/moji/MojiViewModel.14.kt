package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.ArticleClipper
import com.dorralin.moji.data.MojiRepository
import com.dorralin.moji.data.SecurityChallengeRequired
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MojiViewModel(application: Application) : AndroidViewModel(application) {
    val repository = MojiRepository(application)

    private val mutableState = MutableStateFlow(MojiUiState())

    private var clipJob: Job? = null
    private var clipOperation: Long = 0

    companion object

    fun openClipDialog() {
        if (mutableState.value.clipLoading || mutableState.value.reclipLoading) return
        mutableState.value = mutableState.value.copy(
            clipDialogVisible = true,
            error = null
        )
    }

    fun closeClipDialog() {
        // Bumping the counter before cancelling makes any result or error from the running job
        // stale, so its state updates are skipped.
        clipOperation += 1
        clipJob?.cancel()
        clipJob = null
        mutableState.value = mutableState.value.copy(
            clipSecurityRetryUrl = null,
            clipDialogVisible = false,
            error = null,
            clipChallengeUrl = null
        )
    }

    fun dismissClipChallenge() {
        mutableState.value = mutableState.value.copy(
            clipSecurityRetryUrl = null,
            error = null,
            clipChallengeUrl = null
        )
    }

    fun continueAfterClipChallenge() {
        // Does nothing when no challenge is pending.
        val challengeUrl = mutableState.value.clipChallengeUrl ?: return
        mutableState.value = mutableState.value.copy(
            clipSecurityRetryUrl = null,
            error = null,
            clipChallengeUrl = null
        )
        // The challenge fields are cleared first, and the clip is retried with the challenge page
        // URL.
        clipUrl(challengeUrl)
    }

    fun clipUrl(url: String) {
        val normalized = runCatching { ArticleClipper.normalizeUrl(url) }.getOrElse {
            mutableState.value = mutableState.value.copy(
                error = "请输入有效的 http 或 https 链接"
            )
            return
        }
        // The URL is validated before the busy check, so a bad link still shows an error while
        // another clip runs.
        if (mutableState.value.clipLoading || mutableState.value.reclipLoading) return
        // The landing section is taken when the clip starts, not when it finishes.
        val section = clipLandingSection(mutableState.value.section)
        // Each clip gets a new operation number; later checks against clipOperation tell whether
        // this job is still the current one.
        val operation = clipOperation + 1
        clipOperation = operation
        clipJob = viewModelScope.launch {
            logDiagnostic("info", "clip_started", "开始剪藏", mapOf("url" to normalized))
            mutableState.value = mutableState.value.copy(
                clipSecurityRetryUrl = null,
                clipDialogVisible = false,
                clipLoading = true,
                error = null,
                clipChallengeUrl = null
            )
            try {
                val clip = repository.clipUrl(normalized)
                // Drop the result if the dialog was closed or another clip started meanwhile.
                if (operation != clipOperation) return@launch
                if (!clip.alreadyExists) {
                    val selected = withContext(Dispatchers.IO) { clipSelected(clip) }
                    mutableState.value = resetBrowseStateFor(mutableState.value, section).copy(
                        selectedItem = selected,
                        clipSecurityRetryUrl = null,
                        clipDialogVisible = false,
                        clipLoading = false,
                        error = null,
                        message = "剪藏已保存到未归集"
                    )
                    refreshNow()
                } else {
                    mutableState.value = mutableState.value.copy(
                        clipSecurityRetryUrl = null,
                        clipLoading = false,
                        error = "该剪藏已存在",
                        message = "该剪藏已存在"
                    )
                }
            } catch (error: CancellationException) {
                // A cancelled clip ends quietly; the job is released below.
            } catch (error: SecurityChallengeRequired) {
                // Show a challenge only for the current clip.
                if (operation == clipOperation) {
                    mutableState.value = mutableState.value.copy(
                        clipSecurityRetryUrl = null,
                        clipLoading = false,
                        error = "请在验证页面完成安全校验，然后点击继续剪藏",
                        clipChallengeUrl = error.pageUrl
                    )
                }
            } catch (e: Throwable) {
                // Failures are logged even when stale; only the state update is skipped.
                logDiagnostic("error", "clip_failed", e.message ?: "剪藏失败", mapOf("url" to normalized, "stack" to e.stackTraceToString()))
                if (operation == clipOperation) mutableState.value = mutableState.value.copy(
                    clipSecurityRetryUrl = null,
                    clipDialogVisible = false,
                    clipLoading = false,
                    error = e.message ?: "剪藏失败，请稍后重试",
                    message = e.message ?: "剪藏失败，请稍后重试"
                )
            } finally {
                // A stale job must not clear the handle of a newer job.
                if (operation == clipOperation) clipJob = null
            }
        }
    }
}
