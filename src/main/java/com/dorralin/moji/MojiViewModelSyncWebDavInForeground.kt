package com.dorralin.moji

import com.dorralin.moji.data.SnapshotRestoreConfirmationRequired

internal class MojiViewModelSyncWebDavInForeground(private val force: Boolean,private val model: MojiViewModel) {
    // A forced sync is skipped when the last sync finished less than 30 seconds ago
    suspend operator fun invoke(){if(force&&System.currentTimeMillis()-model.repository.webDavSync.lastSyncAt()<30000L)return
        // A forced sync counts as completed when syncIfIdle returns non-null. A
        // confirmation-required failure shows a prompt; other failures are only logged, never
        // rethrown.
        runCatching{if(force)model.repository.webDavSync.syncIfIdle()!=null else model.repository.webDavSync.syncIfRemoteChanged()}.onSuccess{if(it)model.logDiagnostic("info","foreground_sync_completed","前台快速同步已完成")}.onFailure{error->
            if(error is SnapshotRestoreConfirmationRequired){model.pendingManualSnapshotRestore=false;model.mutableState.value=model.mutableState.value.copy(snapshotRestorePrompt = SnapshotRestorePrompt(snapshotPublishedAt = error.snapshotPublishedAt),error = "远端快照将覆盖本地内容，请确认后继续",message = "检测到远端完整快照，需要确认是否覆盖本地内容")
            }else model.logDiagnostic("warn","foreground_sync_failed",error.message?:"前台同步失败",mapOf("stack" to error.stackTraceToString()))
        }
    }
}
