package com.dorralin.moji.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WebDavSync(private val preferences: SecurePreferences) {
    private var assetUploadFailuresThisRun = 0

    // Uploads the full local state as the new cloud snapshot. Each step reports its progress and a
    // failing step is rethrown with the step name; rate-limit failures start a 30 minute cooldown.
    private suspend fun uploadSnapshotInternal(): SyncResult {
        return try {
            // The flag is set before any network work and is cleared in the finally block on every
            // exit path, including early returns and exceptions.
            preferences.setOverrideInProgress(true)
            withContext(Dispatchers.IO) {
                val config = preferences.webDavConfig()
                // These checks run outside the inner try, so a bad configuration fails without
                // going through the rate-limit cooldown check.
                require(config.complete) { "请先填写 WebDAV 地址、用户名和密码" }
                validateWebDavBaseUrl(config.baseUrl)
                val urls = SyncUrls(config.baseUrl, preferences.deviceId(), config.username)
                var stepForError: String
                try {
                    stepForError = "准备 WebDAV 目录"
                    try {
                        WebDavSyncEvents.notifyStep(stepForError)
                        prepareCollections(urls, config)
                    } catch (error: Exception) {
                        throw IllegalStateException("准备 WebDAV 目录失败：${error.errorMessage("未知错误")}", error)
                    }
                    stepForError = "读取同步清单"
                    val existingManifest = try {
                        WebDavSyncEvents.notifyStep(stepForError)
                        readManifest(urls.snapshot, config)
                    } catch (error: Exception) {
                        throw IllegalStateException("${stepForError}失败：${error.errorMessage("未知错误")}", error)
                    }
                    val baseSnapshotUrl = snapshotUrlForManifest(urls.snapshot, existingManifest)
                    stepForError = "检查云端快照"
                    val existingSnapshot = try {
                        WebDavSyncEvents.notifyStep(stepForError)
                        resourceStatus(baseSnapshotUrl, config)
                    } catch (error: Exception) {
                        throw IllegalStateException("${stepForError}失败：${error.errorMessage("未知错误")}", error)
                    }
                    if (existingSnapshot == 401 || existingSnapshot == 403) {
                        throw IllegalStateException("WebDAV 授权失败 HTTP $existingSnapshot，请检查用户名和应用密码")
                    }
                    if (existingSnapshot != 404 && existingSnapshot !in 200..299) {
                        throw IllegalStateException("无法确认云端快照状态 HTTP $existingSnapshot")
                    }
                    // This pauses before any upload rather than publishing over a manifest whose
                    // snapshot is missing.
                    if (isMissingVersionedSnapshot(existingManifest, existingSnapshot)) {
                        return@withContext SyncResult(
                            0,
                            0,
                            "云端同步清单指向的完整快照不存在；请先恢复有效快照或明确重建基线",
                            SyncOutcome.PAUSED
                        )
                    }
                    // The counter is reset for each run before assets are uploaded.
                    assetUploadFailuresThisRun = 0
                    stepForError = "上传本地图片"
                    val assetResult = try {
                        WebDavSyncEvents.notifyStep(stepForError)
                        uploadPendingAssets(urls, config)
                    } catch (error: Exception) {
                        throw IllegalStateException("${stepForError}失败：${error.errorMessage("未知错误")}", error)
                    }
                    // If any asset is still failing or pending, the run stops here, so a snapshot
                    // is never published with assets missing.
                    if (!assetResult.complete) {
                        return@withContext SyncResult(
                            0,
                            0,
                            "同步未完整完成：${assetResult.failures} 个图片资源失败，${assetResult.pending} 个图片资源仍待上传；未发布新的完整快照",
                            SyncOutcome.PARTIAL
                        )
                    }
                    stepForError = "归档云端快照"
                    try {
                        WebDavSyncEvents.notifyStep(stepForError)
                        // A failed archive is only logged. The outer catch sees only exceptions
                        // from notifyStep.
                        val rollbackResult = runCatching {
                            archiveRemoteSnapshot(urls, existingManifest, config)
                        }
                        rollbackResult.exceptionOrNull()?.let {
                            Log.w("MojiSync", "归档云端快照失败，将直接上传新快照", it)
                        }
                    } catch (error: Exception) {
                        throw IllegalStateException("${stepForError}失败：${error.errorMessage("未知错误")}", error)
                    }
                    stepForError = "上传完整快照"
                    try {
                        WebDavSyncEvents.notifyStep(stepForError)
                        publishSnapshotData(urls, config)
                    } catch (error: Exception) {
                        throw IllegalStateException("${stepForError}失败：${error.errorMessage("未知错误")}", error)
                    }
                    // The pending head record is written before the head, keeping any earlier
                    // revision. A failed head write therefore leaves it in place.
                    preferences.setPendingHeadPublish(
                        PendingHeadPublish(
                            preferences.pendingHeadPublish()?.revision,
                            System.currentTimeMillis(),
                            true
                        )
                    )
                    // The snapshot is already uploaded at this point. A head failure returns
                    // PARTIAL without marking sync complete or touching the cooldown.
                    val headResult = runCatching {
                        writeSyncHead(urls.snapshot, config)
                    }
                    headResult.exceptionOrNull()?.let {
                        Log.w("MojiSync", "写入同步变化标识失败", it)
                        return@withContext SyncResult(
                            0,
                            0,
                            "同步未完整完成：远端同步变化标识未发布，将在下一轮重试",
                            SyncOutcome.PARTIAL
                        )
                    }
                    val completedAt = System.currentTimeMillis()
                    preferences.setSyncInitialized(true)
                    preferences.setLastSyncAt(completedAt)
                    preferences.setSyncCooldownUntil(0L)
                    WebDavSyncEvents.notifyCompleted(completedAt)
                    SyncResult(
                        0,
                        0,
                        "本地完整数据已上传到云端"
                    )
                } catch (error: Exception) {
                    // The cooldown lasts 30 × 60 × 1000 = 1,800,000 ms. The error is rethrown
                    // unchanged either way.
                    if (causedByRateLimit(error)) {
                        preferences.setSyncCooldownUntil(System.currentTimeMillis() + 30 * 60 * 1000L)
                    }
                    throw error
                }
            }
        } finally {
            preferences.setOverrideInProgress(false)
            WebDavSyncEvents.notifyStep(null)
        }
    }
}

/**
 * This falls back from a blank message to the class's simple name, which is null for anonymous
 * classes, and then to the fallback text.
 */
private fun Exception.errorMessage(fallback: String): String =
    message?.takeIf { it.isNotBlank() }
        ?: this::class.simpleName
        ?: fallback
