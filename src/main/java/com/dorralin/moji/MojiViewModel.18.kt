package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.SyncResult
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

class MojiViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    private val mutableState = MutableStateFlow(MojiUiState())

    // Runs one WebDAV snapshot operation under a timeout, logs its outcome and updates the UI state.
    // Failures that look like rate limiting (503/429) schedule an automatic retry.
    private fun launchWebDavSnapshotOperation(
        logEvent: String,
        startMessage: String,
        failureFallback: String,
        refreshAfter: Boolean,
        operation: suspend () -> SyncResult,
    ) {
        viewModelScope.launch {
            logDiagnostic(level = "info", event = logEvent, message = startMessage)
            mutableState.value = mutableState.value.copy(
                webDavBusy = true,
                message = startMessage,
                status = startMessage,
                unavailableAssets = 0,
                snapshotBusy = true,
            )
            // A timeout yields null, which error() turns into a failure. Its message contains none
            // of the rate-limit markers, so it never schedules a retry.
            runCatching {
                // 每个快照操作最长 10 分钟，超时即视为失败。
                val result = withTimeoutOrNull(600_000L) { operation() } ?: error("快照操作超时，请稍后重试")
                result
            }.onSuccess { result ->
                if (result.ok) {
                    // A successful snapshot drops any pending soon-run auto sync, including a
                    // retry queued by an earlier rate-limited failure.
                    AutoSyncScheduler.cancelSoon(getApplication())
                    if (refreshAfter) {
                        refreshNow()
                    }
                    logDiagnostic(level = "info", event = "${logEvent}_succeeded", message = result.message)
                } else {
                    // A result that is not ok stays on the success path, so no retry is scheduled.
                    logDiagnostic(level = "warn", event = "${logEvent}_incomplete", message = result.message)
                }
                val counts = repository.webDavSync.packetFailureCounts()
                mutableState.value = mutableState.value.copy(
                    message = result.message,
                    status = result.message,
                    failedPackets = counts.failed,
                    quarantinedPackets = counts.quarantined,
                    unavailableAssets = result.unavailableAssets,
                    errorMessage = null,
                    lastWebDavSyncAt = repository.webDavSync.lastSyncAt(),
                )
            }.onFailure { error ->
                val message = error.message ?: failureFallback
                logDiagnostic(level = "error", event = "${logEvent}_failed", message = message, details = mapOf("stack" to error.stackTraceToString()))
                // Detection relies only on the error text: a status code or a rate-limit phrase
                // anywhere in the message counts, and any other failure gets no retry.
                val transient = message.contains("503") || message.contains("429") || message.contains("频率") || message.contains("限流")
                // 1800 seconds matches the "30 分钟" retry notice shown below.
                if (transient) AutoSyncScheduler.enqueueSoon(getApplication(), 1800L)
                val counts = repository.webDavSync.packetFailureCounts()
                mutableState.value = mutableState.value.copy(
                    message = if (transient) "$message，已按 30 分钟后自动重试" else message,
                    status = if (transient) "$message，已按 30 分钟后自动重试" else message,
                    failedPackets = counts.failed,
                    quarantinedPackets = counts.quarantined,
                    unavailableAssets = 0,
                )
            }
            // Runs after both outcomes, so the busy flags always clear.
            mutableState.value = mutableState.value.copy(webDavBusy = false, snapshotBusy = false)
        }
    }

}
