package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.MojiRepository
import com.dorralin.moji.data.SnapshotRestoreConfirmationRequired
import com.dorralin.moji.data.SyncBaselineChoiceRequired
import com.dorralin.moji.data.effectiveAccountSyncAccess
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 30 × 60 = 1800 seconds.
 */
private const val AUTO_SYNC_RATE_LIMIT_DELAY_SECONDS = 30 * 60L

class MojiViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    val repository: MojiRepository = MojiRepository(application)

    private val mutableState = MutableStateFlow(MojiUiState())

    // Checks sync access and the sync baseline, then runs the WebDAV sync with a timeout
    // and reports the outcome in the UI state.
    private fun launchWebDavSync(allowSnapshotOverwrite: Boolean) {
        // Both checks return before any coroutine starts, so the syncing and busy flags are never
        // set for a refused sync.
        if (!effectiveAccountSyncAccess(repository.account.snapshot())) {
            mutableState.value = mutableState.value.copy(
                syncMessage = "\u5f53\u524d\u6743\u76ca\u4e0d\u5141\u8bb8\u540c\u6b65\uff1b\u4ecd\u53ef\u624b\u52a8\u4ece\u4e91\u7aef\u6062\u590d",
                safetyMessage = "\u5f53\u524d\u6743\u76ca\u4e0d\u5141\u8bb8\u540c\u6b65\uff1b\u4ecd\u53ef\u624b\u52a8\u4ece\u4e91\u7aef\u6062\u590d"
            )
            return
        }
        if (!repository.webDavSync.baselineReady()) {
            mutableState.value = mutableState.value.copy(
                syncMessage = "\u8bf7\u5148\u9009\u62e9\u4e0a\u4f20\u5230\u4e91\u7aef\u6216\u4ece\u4e91\u7aef\u6062\u590d\uff0c\u5efa\u7acb\u540c\u6b65\u57fa\u7ebf",
                safetyMessage = "\u8bf7\u5148\u9009\u62e9\u4e0a\u4f20\u5230\u4e91\u7aef\u6216\u4ece\u4e91\u7aef\u6062\u590d\uff0c\u5efa\u7acb\u540c\u6b65\u57fa\u7ebf"
            )
            return
        }
        viewModelScope.launch {
            logDiagnostic("info", "sync_started", "\u5f00\u59cb WebDAV \u540c\u6b65")
            // Resets the unavailable-attachment count so a figure from an earlier run is not shown
            // while this one is in progress.
            mutableState.value = mutableState.value.copy(
                syncing = true,
                syncMessage = null,
                safetyMessage = null,
                safetyUnavailableAttachmentCount = 0,
                safetyBusy = true
            )
            runCatching {
                // A sync that takes longer than five minutes counts as timed out.
                val result = withTimeoutOrNull(300_000L) {
                    repository.webDavSync.sync(allowSnapshotOverwrite)
                } ?: error("\u540c\u6b65\u8d85\u65f6\uff0c\u5df2\u5b89\u6392\u7a0d\u540e\u81ea\u52a8\u91cd\u8bd5")
                if (result.ok) {
                    AutoSyncScheduler.cancelSoon(getApplication<Application>())
                    // This call sits inside runCatching, so an exception from the refresh is
                    // reported as a sync failure even though the sync itself succeeded.
                    refreshNow()
                }
                result
            }.onSuccess { result ->
                val message = result.message
                // A result that is not ok still arrives as a success; it is logged as a warning
                // with its outcome name, and no retry is scheduled and the pending one is not
                // cancelled.
                if (result.ok) {
                    logDiagnostic("info", "sync_succeeded", message)
                } else {
                    logDiagnostic("warn", "sync_incomplete", message, mapOf("outcome" to result.outcome.name))
                }
                val counts = repository.webDavSync.packetFailureCounts()
                // Clears any pending snapshot prompt, so a later successful sync dismisses a
                // confirmation that was never answered.
                mutableState.value = mutableState.value.copy(
                    syncMessage = message,
                    safetyMessage = message,
                    safetyFailedPacketCount = counts.failed,
                    safetyQuarantinedPacketCount = counts.quarantined,
                    safetyUnavailableAttachmentCount = result.unavailableAssets,
                    snapshotRestorePrompt = null,
                    safetyLastSyncAt = repository.webDavSync.lastSyncAt()
                )
            }.onFailure { e ->
                when (e) {
                    is SyncBaselineChoiceRequired -> {
                        // Falls back to a fixed message when the exception carries none.
                        val message = e.message ?: "\u8bf7\u5148\u5efa\u7acb\u540c\u6b65\u57fa\u7ebf"
                        mutableState.value = mutableState.value.copy(
                            syncMessage = message,
                            safetyMessage = message
                        )
                    }
                    is SnapshotRestoreConfirmationRequired -> {
                        val message = e.message ?: "\u9700\u8981\u786e\u8ba4\u8986\u76d6\u672c\u5730\u5185\u5bb9"
                        logDiagnostic(
                            "warn",
                            "snapshot_restore_confirmation_required",
                            message,
                            mapOf("snapshotPublishedAt" to e.snapshotPublishedAt)
                        )
                        // Only this branch sets the restore prompt; the baseline-choice branch
                        // leaves the prompt as it was.
                        mutableState.value = mutableState.value.copy(
                            syncMessage = "\u8fdc\u7aef\u5feb\u7167\u5c06\u8986\u76d6\u672c\u5730\u5185\u5bb9\uff0c\u8bf7\u786e\u8ba4\u540e\u7ee7\u7eed",
                            safetyMessage = "\u68c0\u6d4b\u5230\u8fdc\u7aef\u5b8c\u6574\u5feb\u7167\uff0c\u9700\u8981\u786e\u8ba4\u662f\u5426\u8986\u76d6\u672c\u5730\u5185\u5bb9",
                            snapshotRestorePrompt = SnapshotRestorePrompt(e.snapshotPublishedAt)
                        )
                    }
                    else -> {
                        val message = e.message ?: "\u540c\u6b65\u5931\u8d25"
                        logDiagnostic("error", "sync_failed", message, mapOf("stack" to e.stackTraceToString()))
                        // Server overload or rate limiting: retry automatically later.
                        val rateLimited = message.contains("503") ||
                            message.contains("429") ||
                            message.contains("\u8bf7\u6c42\u9891\u7387") ||
                            message.contains("\u9891\u7387\u53d7\u9650")
                        if (rateLimited) {
                            // Retries after 1800 seconds (30 × 60); other failures schedule no
                            // retry here.
                            AutoSyncScheduler.enqueueSoon(getApplication<Application>(), AUTO_SYNC_RATE_LIMIT_DELAY_SECONDS)
                        }
                        val shownMessage = if (rateLimited) {
                            message + "\uff1b\u5df2\u5b89\u6392 30 \u5206\u949f\u540e\u81ea\u52a8\u91cd\u8bd5"
                        } else {
                            message
                        }
                        val counts = repository.webDavSync.packetFailureCounts()
                        mutableState.value = mutableState.value.copy(
                            syncMessage = shownMessage,
                            safetyMessage = shownMessage,
                            safetyFailedPacketCount = counts.failed,
                            safetyQuarantinedPacketCount = counts.quarantined,
                            safetyUnavailableAttachmentCount = 0
                        )
                    }
                }
            }
            // Runs on every path, because runCatching keeps any exception from escaping the
            // coroutine; without it the UI would stay stuck in the syncing and busy state after a
            // failure.
            mutableState.value = mutableState.value.copy(
                syncing = false,
                safetyBusy = false
            )
        }
    }
}
