package com.dorralin.moji.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WebDavSync(
    private val database: MojiDatabase,
    private val preferences: SecurePreferences,
    private val assetStore: ContentAssetStore,
    private val journal: SyncJournal,
) {
    /**
     * Replaces the local data with the cloud snapshot: prepares the WebDAV folders,
     * reads and checks the snapshot, backs up and restores the local database and images,
     * and records the sync baseline. The override flag is held for the whole run.
     */
    private suspend fun restoreSnapshotInternal(): SyncResult {
        try {
            preferences.setOverrideInProgress(true)
            return withContext(Dispatchers.IO) {
                val config = preferences.webDavConfig()
                require(config.complete) { "请先填写 WebDAV 地址、用户名和密码" }
                validateWebDavBaseUrl(config.baseUrl)
                val urls = SyncUrls(config.baseUrl, preferences.deviceId(), config.username)

                try {
                    try {
                        WebDavSyncEvents.notifyStep("准备 WebDAV 目录")
                        prepareCollections(urls, config)
                    } catch (thrown: Exception) {
                        // The message falls back from a blank message to the class name, then to a
                        // fixed text. The original exception is kept as the cause.
                        throw IllegalStateException("准备 WebDAV 目录失败：${thrown.message?.takeIf(String::isNotBlank) ?: thrown::class.simpleName ?: "未知错误"}", thrown)
                    }
                    val manifest = try {
                        WebDavSyncEvents.notifyStep("读取同步清单")
                        readManifest(urls.snapshot, config)
                    } catch (thrown: Exception) {
                        throw IllegalStateException("读取同步清单失败：${thrown.message?.takeIf(String::isNotBlank) ?: thrown::class.simpleName ?: "未知错误"}", thrown)
                    }
                    val snapshotUrl = snapshotUrlForManifest(urls.snapshot, manifest)
                    val snapshotCheck = try {
                        WebDavSyncEvents.notifyStep("检查云端快照")
                        resourceStatus(snapshotUrl, config)
                    } catch (thrown: Exception) {
                        throw IllegalStateException("检查云端快照失败：${thrown.message?.takeIf(String::isNotBlank) ?: thrown::class.simpleName ?: "未知错误"}", thrown)
                    }
                    // This check has to run before the 404 check. When the manifest names a
                    // versioned snapshot that the server lacks, the method returns DEGRADED
                    // without writing anything, rather than failing with "upload first".
                    if (manifest.isMissingVersionedSnapshot(snapshotCheck)) {
                        return@withContext SyncResult(
                            mergedNotes = 0,
                            copiedImages = 0,
                            message = "云端同步清单指向的完整快照不存在；请先恢复有效快照或明确重建基线",
                            outcome = SyncOutcome.DEGRADED,
                        )
                    }
                    if (snapshotCheck == 404) {
                        error("云端暂无完整快照，请先上传")
                    }
                    if (snapshotCheck == 401 || snapshotCheck == 403) {
                        error("WebDAV 授权失败 HTTP $snapshotCheck，请检查用户名和应用密码")
                    }
                    if (snapshotCheck !in 200..299) {
                        error("无法读取云端快照 HTTP $snapshotCheck")
                    }
                    try {
                        WebDavSyncEvents.notifyStep("备份当前数据")
                        // The backup is taken only after the snapshot has answered with a 2xx
                        // status, so a missing or unauthorised snapshot leaves no extra backup
                        // behind.
                        database.backupBeforeSyncRestore()
                    } catch (thrown: Exception) {
                        throw IllegalStateException("备份当前数据失败：${thrown.message?.takeIf(String::isNotBlank) ?: thrown::class.simpleName ?: "未知错误"}", thrown)
                    }

                    val snapshotBytes = try {
                        WebDavSyncEvents.notifyStep("下载云端快照")
                        // The download is capped at 512 * 1024 * 1024 = 536,870,912 bytes.
                        getBytes(snapshotUrl, config, maxBytes = 512 * 1024 * 1024)
                    } catch (thrown: Exception) {
                        throw IllegalStateException("下载云端快照失败：${thrown.message?.takeIf(String::isNotBlank) ?: thrown::class.simpleName ?: "未知错误"}", thrown)
                    }
                    // The download is verified before replaceFromBytes, so bytes that fail the
                    // check never overwrite the local database. The backup above has already been
                    // taken by this point.
                    verifySnapshotIntegrity(snapshotBytes, manifest)
                    try {
                        WebDavSyncEvents.notifyStep("恢复本地数据库")
                        database.replaceFromBytes(snapshotBytes)
                    } catch (thrown: Exception) {
                        throw IllegalStateException("恢复本地数据库失败：${thrown.message?.takeIf(String::isNotBlank) ?: thrown::class.simpleName ?: "未知错误"}", thrown)
                    }
                    try {
                        WebDavSyncEvents.notifyStep("补齐资源引用")
                        // This runs after the database has been replaced, so it acts on the
                        // restored rows.
                        assetStore.repairMissingContentAssetRefs(true)
                    } catch (thrown: Exception) {
                        throw IllegalStateException("补齐资源引用失败：${thrown.message?.takeIf(String::isNotBlank) ?: thrown::class.simpleName ?: "未知错误"}", thrown)
                    }
                    val assetUpdate = try {
                        WebDavSyncEvents.notifyStep("恢复云端图片")
                        downloadMissingAssets(urls, config)
                    } catch (thrown: Exception) {
                        throw IllegalStateException("恢复云端图片失败：${thrown.message?.takeIf(String::isNotBlank) ?: thrown::class.simpleName ?: "未知错误"}", thrown)
                    }
                    try {
                        WebDavSyncEvents.notifyStep("初始化同步基线")
                        journal.initializeBaseline()
                    } catch (thrown: Exception) {
                        throw IllegalStateException("初始化同步基线失败：${thrown.message?.takeIf(String::isNotBlank) ?: thrown::class.simpleName ?: "未知错误"}", thrown)
                    }
                    // Cursors, retry list, scan time and pending head are reset, and the sync is
                    // marked initialized. This happens on the partial path too, so missing images
                    // can be retried later.
                    preferences.setDeviceCursors(emptyMap())
                    preferences.setRetryDeviceIds(emptySet())
                    preferences.setLastFullScanAt(0L)
                    preferences.setPendingHeadPublish(null)
                    preferences.setSyncInitialized(true)
                    if (!assetUpdate.complete) {
                        preferences.setSyncInitialized(true)
                        return@withContext SyncResult(
                            mergedNotes = 0,
                            copiedImages = assetUpdate.downloaded,
                            message = "快照已恢复，但 ${assetUpdate.unavailable + assetUpdate.deferred} 个图片资源尚未恢复；引用已保留，将稍后重试",
                            outcome = SyncOutcome.PARTIAL,
                            unavailableImages = assetUpdate.unavailable,
                        )
                    }
                    val finishedAt = System.currentTimeMillis()
                    // When the manifest is null, the finish time stands in as the last sync time.
                    preferences.setLastSyncAt(manifest?.snapshotPublishedAt ?: finishedAt)
                    // The cooldown is cleared only when every asset was restored. A partial result
                    // returns before reaching this line.
                    preferences.setSyncCooldownUntil(0L)
                    // A failure to record the remote head is only logged and does not fail a
                    // restore that has already been applied.
                    runCatching { recordRemoteSyncHeadBaseline(urls.snapshot, config) }
                        .onFailure { Log.w("MojiSync", "记录远端同步标识失败", it) }
                    WebDavSyncEvents.notifyCompleted(finishedAt)
                    SyncResult(mergedNotes = 0, copiedImages = 0, message = "已从云端恢复完整快照")
                } catch (e: Exception) {
                    // Back off for 30 minutes when the server rate-limited us.
                    if (causedByRateLimit(e)) {
                        preferences.setSyncCooldownUntil(System.currentTimeMillis() + 1800000L)
                    }
                    throw e
                }
            }
        } finally {
            // This runs on success, early return and exception alike, so the override flag is
            // never left set. Passing null clears the shown step.
            preferences.setOverrideInProgress(false)
            WebDavSyncEvents.notifyStep(null)
        }
    }
}
