/*
 * Runs one background WebDAV sync as a WorkManager coroutine job. It returns success without
 * syncing unless auto-sync is on, the WebDAV config is complete and a baseline is ready, and also
 * when account sync access is not effective. Otherwise it calls repository.webDavSync.syncIfNeeded
 * and logs each outcome to DiagnosticLogger. Exceptions become WorkManager results: cancellation
 * is rethrown, confirmation and cooldown cases give success, and other errors give failure or
 * retry.
 */
package com.dorralin.moji

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.dorralin.moji.data.DiagnosticLogger
import com.dorralin.moji.data.MojiRepository
import com.dorralin.moji.data.SecurePreferences
import com.dorralin.moji.data.SnapshotRestoreConfirmationRequired
import com.dorralin.moji.data.WebDavSyncCooldownException
import com.dorralin.moji.data.effectiveAccountSyncAccess

import java.util.concurrent.CancellationException

class WebDavSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val securePreferences = SecurePreferences(applicationContext)
        // Success here means WorkManager treats the run as finished and does not schedule a retry
        // for it.
        if (!securePreferences.autoSyncEnabled() || !securePreferences.webDavConfig().complete || !securePreferences.baselineReady()) {
            return Result.success()
        }
        val repository = MojiRepository(applicationContext)
        if (!repository.account.snapshot().effectiveAccountSyncAccess()) {
            DiagnosticLogger.log(
                applicationContext,
                "warn",
                "background_sync_skipped_read_only",
                "当前为只读模式，已跳过后台同步"
            )
            return Result.success()
        }
        return try {
            DiagnosticLogger.log(applicationContext, "info", "background_sync_started", "开始后台 WebDAV 同步")
            // A false result still ends in success; only the log level and event name differ.
            if (repository.webDavSync.syncIfNeeded()) {
                DiagnosticLogger.log(applicationContext, "info", "background_sync_succeeded", "后台 WebDAV 同步成功")
            } else {
                DiagnosticLogger.log(applicationContext, "warn", "background_sync_incomplete", "后台 WebDAV 同步未完整完成，已保留游标等待下一轮")
            }
            Result.success()
        } catch (error: CancellationException) {
            // Caught before the generic Exception branch so that coroutine cancellation propagates
            // and is not logged or retried as a sync error.
            throw error
        } catch (error: SnapshotRestoreConfirmationRequired) {
            DiagnosticLogger.log(
                applicationContext,
                "warn",
                "background_snapshot_restore_requires_confirmation",
                error.message ?: "远端快照覆盖需要用户确认"
            )
            Result.success()
        } catch (error: WebDavSyncCooldownException) {
            DiagnosticLogger.log(applicationContext, "warn", "background_sync_cooldown", "后台同步受到频率限制")
            Result.success()
        } catch (error: Exception) {
            val message = error.message.orEmpty()
            DiagnosticLogger.log(
                applicationContext,
                "error",
                "background_sync_failed",
                message,
                mapOf("stack" to error.stackTraceToString())
            )
            Log.e("MojiSync", "后台 WebDAV 同步失败: $message", error)
            // Messages containing either of two fixed phrases end in failure, which WorkManager
            // does not retry; any other message, including an empty one, gives retry.
            if (message.contains("鉴权失败") || message.contains("请先填写")) {
                Result.failure()
            } else {
                Result.retry()
            }
        }
    }
}
