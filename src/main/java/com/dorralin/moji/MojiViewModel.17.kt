package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.MojiRepository
import com.dorralin.moji.data.effectiveAccountPushAccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MojiViewModel(
    application: Application,
    val repository: MojiRepository,
) : AndroidViewModel(application) {

    // Set when the user asked for a restore directly, as opposed to a restore offered during a sync.
    private var pendingManualSnapshotRestore = false

    private val mutableState = MutableStateFlow(MojiUiState())

    companion object

    fun cleanupWebDavUnavailableAssets() {
        // A cleanup never starts while a sync is running or a sync step is still set. Otherwise
        // two jobs would overwrite each other's status fields.
        if (mutableState.value.syncRunning || mutableState.value.syncStep != null) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                syncRunning = true,
                syncMessage = "\u6b63\u5728\u6838\u5bf9\u4e91\u7aef\u56fe\u7247\u8d44\u6e90",
                detailedStatusMessage = "\u6b63\u5728\u6838\u5bf9\u4e91\u7aef\u56fe\u7247\u8d44\u6e90",
                webDavCleanupRunning = true,
            )
            runCatching { repository.webDavSync.cleanupUnavailableAssets() }
                .onSuccess { removed ->
                    val remaining = (mutableState.value.webDavUnavailableAssets - removed).coerceAtLeast(0)
                    val message = if (removed > 0) {
                        "\u5df2\u6e05\u7406 $removed \u4e2a\u786e\u8ba4\u5931\u6548\u7684\u56fe\u7247\u5f15\u7528\uff1b\u5176\u4f59\u56fe\u7247\u4fdd\u6301\u4e0d\u53d8"
                    } else {
                        "\u6ca1\u6709\u53d1\u73b0\u53ef\u4ee5\u5b89\u5168\u6e05\u7406\u7684\u5931\u6548\u56fe\u7247\uff0c\u5f15\u7528\u4fdd\u6301\u4e0d\u53d8"
                    }
                    logDiagnostic(
                        "warn",
                        "webdav_assets_cleanup_completed",
                        message,
                        mapOf("removed" to removed),
                    )
                    refreshNow()
                    // These fields are written after refreshNow, so they are the last values this
                    // job sets for them.
                    mutableState.value = mutableState.value.copy(
                        syncMessage = message,
                        detailedStatusMessage = message,
                        webDavUnavailableAssets = remaining,
                    )
                }
                .onFailure { error ->
                    val message = error.message ?: "\u6838\u5bf9\u5931\u6548\u56fe\u7247\u5931\u8d25"
                    logDiagnostic(
                        "error",
                        "webdav_assets_cleanup_failed",
                        message,
                        mapOf("stack" to error.stackTraceToString()),
                    )
                    mutableState.value = mutableState.value.copy(
                        syncMessage = message,
                        detailedStatusMessage = message,
                    )
                }
            // runCatching catches every throwable, including cancellation. So the running flags
            // are cleared after either outcome.
            mutableState.value = mutableState.value.copy(
                syncRunning = false,
                webDavCleanupRunning = false,
            )
        }
    }

    fun uploadWebDavSnapshot() {
        // Without push access, only a message is set. The pending restore flag is left as it was.
        if (!repository.account.snapshot().effectiveAccountPushAccess()) {
            mutableState.value = mutableState.value.copy(
                syncMessage = "\u5f53\u524d\u6743\u76ca\u4e0d\u5141\u8bb8\u4e0a\u4f20\u5230\u4e91\u7aef\uff1b\u4ecd\u53ef\u4ece\u4e91\u7aef\u6062\u590d\u548c\u5bfc\u51fa\u672c\u5730\u6570\u636e",
                detailedStatusMessage = "\u5f53\u524d\u6743\u76ca\u4e0d\u5141\u8bb8\u4e0a\u4f20\u5230\u4e91\u7aef\uff1b\u4ecd\u53ef\u4ece\u4e91\u7aef\u6062\u590d\u548c\u5bfc\u51fa\u672c\u5730\u6570\u636e",
            )
            return
        }
        // An upload clears any pending manual restore, so a later confirm is not taken as manual.
        pendingManualSnapshotRestore = false
        launchWebDavSnapshotOperation(
            "snapshot_upload_started",
            "\u6b63\u5728\u4e0a\u4f20\u5b8c\u6574\u6570\u636e\u5feb\u7167",
            "\u4e0a\u4f20\u5feb\u7167\u5931\u8d25",
            false,
        ) { repository.webDavSync.uploadSnapshot() }
    }

    fun restoreWebDavSnapshot() {
        pendingManualSnapshotRestore = true
        mutableState.value = mutableState.value.copy(
            syncMessage = "\u8bf7\u786e\u8ba4\u662f\u5426\u7528\u4e91\u7aef\u5feb\u7167\u8986\u76d6\u672c\u673a\u6570\u636e",
            detailedStatusMessage = "\u6062\u590d\u524d\u4f1a\u81ea\u52a8\u5907\u4efd\u5f53\u524d\u6570\u636e",
            snapshotRestorePrompt = SnapshotRestorePrompt(0L),
        )
    }

    fun confirmWebDavSnapshotRestore() {
        // With no open prompt, confirm does nothing, so a repeated confirm starts no second job.
        val snapshotRestorePrompt = mutableState.value.snapshotRestorePrompt ?: return
        // The flag is read and then cleared before launching, so it cannot affect the next prompt.
        val manualRestore = pendingManualSnapshotRestore
        pendingManualSnapshotRestore = false
        mutableState.value = mutableState.value.copy(
            syncMessage = "\u6b63\u5728\u6062\u590d\u4e91\u7aef\u5feb\u7167",
            detailedStatusMessage = "\u6b63\u5728\u6062\u590d\u4e91\u7aef\u5feb\u7167",
            snapshotRestorePrompt = null,
        )
        logDiagnostic(
            "warn",
            "snapshot_restore_confirmed",
            "\u7528\u6237\u786e\u8ba4\u4ece\u4e91\u7aef\u6062\u590d\u5feb\u7167",
            mapOf("snapshotPublishedAt" to snapshotRestorePrompt.snapshotPublishedAt),
        )
        if (manualRestore) {
            launchWebDavSnapshotOperation(
                "snapshot_restore_started",
                "\u6b63\u5728\u4ece\u4e91\u7aef\u6062\u590d\u5feb\u7167",
                "\u4ece\u4e91\u7aef\u6062\u590d\u5931\u8d25",
                true,
            ) { repository.webDavSync.restoreSnapshot() }
        } else {
            // A prompt raised during a sync resumes that sync with overwrite allowed, instead of
            // running a standalone restore.
            launchWebDavSync(allowSnapshotOverwrite = true)
        }
    }

    fun cancelWebDavSnapshotRestore() {
        pendingManualSnapshotRestore = false
        mutableState.value = mutableState.value.copy(
            syncMessage = "\u5df2\u53d6\u6d88\u4ece\u4e91\u7aef\u6062\u590d\uff0c\u672c\u5730\u5185\u5bb9\u672a\u4fee\u6539",
            detailedStatusMessage = "\u5df2\u53d6\u6d88\u4ece\u4e91\u7aef\u6062\u590d",
            snapshotRestorePrompt = null,
        )
    }
}
