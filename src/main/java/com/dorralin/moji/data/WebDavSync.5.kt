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
    private var assetUploadFailuresThisRun = 0

    // Runs one sync round: checks the cooldown, loads config and the remote manifest,
    // restores the remote snapshot when needed, exchanges changes and assets, and
    // publishes the snapshot and sync head before building the result.
    private suspend fun runSyncSteps(
        allowSnapshotOverwrite: Boolean = false,
        forceFullScan: Boolean = false,
    ): SyncResult = withContext(Dispatchers.IO) {
        val cooldownUntil = preferences.syncCooldownUntil()
        if (cooldownUntil > System.currentTimeMillis()) {
            // Checked before the try, so a still-active cooldown is neither logged as a sync
            // failure nor extends the cooldown.
            throw WebDavSyncCooldownException(cooldownUntil)
        }
        try {
            val config = preferences.webDavConfig()
            require(config.complete) { "请先填写 WebDAV 地址、用户名和密码" }
            validateWebDavBaseUrl(config.baseUrl)
            val urls = SyncUrls(config.baseUrl, preferences.deviceId(), config.username)
            runStep("补齐资源引用") { assetStore.repairMissingContentAssetRefs() }
            runStep("准备 WebDAV 目录") { prepareCollections(urls, config) }
            val manifest = runStep("读取同步清单") { readManifest(urls.snapshot, config) }
            val snapshotUrl = snapshotUrlForManifest(urls.snapshot, manifest)
            val resourceCode = runStep("检查云端数据库") { resourceStatus(snapshotUrl, config) }
            // 404 is allowed through as "no remote snapshot yet"; any other non-2xx code stops the
            // round.
            if (resourceCode == 401 || resourceCode == 403) {
                error("WebDAV 授权失败 HTTP $resourceCode，请检查用户名和应用密码")
            }
            if (resourceCode != 404 && resourceCode !in 200..299) {
                error("无法确认云端数据库状态 HTTP $resourceCode")
            }
            // Ends the round as DEGRADED without throwing, so nothing local or remote is changed.
            if (isMissingVersionedSnapshot(manifest, resourceCode)) {
                return@withContext SyncResult(
                    uploaded = 0,
                    downloaded = 0,
                    message = "云端同步清单指向的完整快照不存在，已停止本轮同步；请先恢复有效快照或明确重建基线",
                    outcome = SyncOutcome.DEGRADED,
                )
            }
            val probe = probeRemoteSyncHead(urls.snapshot, config)
            val head = probe.head
            val headUsable = head?.devices != null
            // The newer of the last full scan and packet scan counts; the head is fresh only if
            // read, usable and scanned under 3,600,000 ms (one hour) ago, otherwise retry legacy
            // packets are included.
            val scanAge = System.currentTimeMillis() - maxOf(preferences.lastFullScanAt(), preferences.packetScanAt())
            val headFresh = !probe.unreadable && headUsable && scanAge < 60L * 60 * 1000
            val includeRetryLegacyPackets = forceFullScan || !headFresh
            var packetPlan = planPacketScan(
                knownDevices = preferences.deviceCursors(),
                retryDeviceIds = preferences.retryDeviceIds(),
                head = head,
                includeRetryLegacyPackets = includeRetryLegacyPackets,
            )
            val needsSnapshot = shouldRestoreRemoteSnapshot(
                resourceCode = resourceCode,
                syncInitialized = preferences.syncInitialized(),
                lastSyncAt = preferences.lastSyncAt(),
                manifest = manifest,
            )
            if (needsSnapshot) {
                if (requiresSnapshotRestoreConfirmation(
                        shouldRestore = needsSnapshot,
                        localContentEmpty = database.isContentEmpty(),
                        allowSnapshotOverwrite = allowSnapshotOverwrite,
                    )
                ) {
                    // Thrown before any backup or replacement, so local data is untouched until
                    // the caller retries with allowSnapshotOverwrite.
                    throw SnapshotRestoreConfirmationRequired(manifest?.snapshotPublishedAt ?: 0)
                }
                runStep("备份当前数据库") { database.backupBeforeSyncRestore() }
                val snapshot = runStep("恢复远端数据库") {
                    // The download is capped at 512 * 1024 * 1024 = 536,870,912 bytes.
                    getBytes(snapshotUrl, config, 512 * 1024 * 1024)
                }
                // Verification runs before replaceFromBytes, so a download that fails the check
                // never replaces the local database.
                verifySnapshotIntegrity(snapshot, manifest)
                database.replaceFromBytes(snapshot)
                runStep("补齐资源引用") { assetStore.repairMissingContentAssetRefs(cleanConflicts = true) }
                runStep("初始化恢复基线") { journal.initializeBaseline() }
                // Cursors, retries and pending head belong to the replaced database, so they are
                // cleared and the scan is planned again from empty cursors with legacy packets
                // included.
                preferences.setDeviceCursors(emptyMap())
                preferences.setRetryDeviceIds(emptySet())
                preferences.setLastFullScanAt(0)
                preferences.setPendingHeadPublish(null)
                preferences.setSyncInitialized(true)
                packetPlan = planPacketScan(
                    knownDevices = emptyMap(),
                    retryDeviceIds = emptySet(),
                    head = head,
                    includeRetryLegacyPackets = true,
                )
            }
            var failedAttempts = 0
            // This field lives on the instance, so it is reset at the start of every round.
            assetUploadFailuresThisRun = 0
            normalizeLegacyVersionVectors(preferences.deviceId())
            runStep("检查本地变更") { journal.captureLocalChanges() }
            runStep("上传本地图片") { uploadPendingAssets(urls, config) }
            // Changes are uploaded before and after downloading; both counts are summed into the
            // reported upload total.
            runStep("上传本地变更") { uploadPending(urls, config) }.also { failedAttempts += it }
            val downloaded = runStep("下载远端变更") { downloadPackets(urls, config, packetPlan) }
            val assetDownload = runStep("下载远端图片") { downloadMissingAssets(urls, config) }
            runStep("上传本地变更") { uploadPending(urls, config) }.also { failedAttempts += it }
            // Not wrapped in runStep, so no step event is sent and a failure here propagates
            // without a step prefix.
            val assetUpload = uploadPendingAssets(urls, config)
            val assetsComplete = assetDownload.complete && assetUpload.complete
            val syncCompleted = downloaded.complete && assetsComplete
            val snapshotDue = isSnapshotPublishDue(resourceCode, manifest, System.currentTimeMillis())
            // The snapshot is published only after a complete exchange; an archive failure is
            // logged and publishing continues.
            if (snapshotDue && syncCompleted) {
                runStep("归档云端快照") {
                    runCatching {
                        archiveRemoteSnapshot(urls, manifest, config)
                    }.onFailure { Log.w("MojiSync", "归档云端快照失败，继续发布新快照", it) }
                }
                runStep("上传完整快照") {
                    publishSnapshotData(urls, config)
                }
                preferences.setSyncInitialized(true)
                // An existing pending head is kept rather than overwritten.
                if (preferences.pendingHeadPublish() == null) {
                    preferences.setPendingHeadPublish(
                        PendingHeadPublish(
                            lastConfirmed = null,
                            completedAt = System.currentTimeMillis(),
                            snapshotEstablished = true,
                        ),
                    )
                }
            }
            var headFailed = false
            val pendingHead = preferences.pendingHeadPublish()
            // The head is rewritten whenever this round may have changed remote state or the
            // remote head could not be used.
            val headChanged = failedAttempts > 0 || snapshotDue || pendingHead != null ||
                probe.unreadable || !headUsable
            val headPublished = if (headChanged) {
                runCatching { writeSyncHead(urls.snapshot, config) }.fold(
                    onSuccess = { true },
                    onFailure = {
                        Log.w("MojiSync", "写入同步变化标识失败", it)
                        headFailed = true
                        false
                    },
                )
            } else {
                false
            }
            // When no head was written and none is pending, the current remote head is recorded as
            // the baseline instead.
            if (!headPublished && preferences.pendingHeadPublish() == null) {
                runCatching { recordRemoteSyncHeadBaseline(urls.snapshot, config) }
                    .onFailure {
                        Log.w("MojiSync", "读取远端同步变化标识基线失败", it)
                        headFailed = true
                    }
            }
            val blockingIssues = buildList {
                if (downloaded.failedPackets > 0) {
                    add("${downloaded.failedPackets} 个远端变更包未能应用")
                }
                if (downloaded.quarantinedPackets > 0) {
                    add("${downloaded.quarantinedPackets} 个远端变更包已隔离，等待人工处理")
                }
                if (downloaded.skippedDevices > 0) {
                    add("${downloaded.skippedDevices} 个远端设备目录暂时不可用")
                }
                if (assetDownload.unavailable > 0) {
                    add("${assetDownload.unavailable} 个图片资源在本地与云端均不可用")
                }
                if (assetDownload.deferred > 0) {
                    add("${assetDownload.deferred} 个图片资源未能下载")
                }
                if (assetUpload.failures > 0) {
                    add("${assetUpload.failures} 个图片资源未能上传")
                }
                if (assetUpload.pending > 0) {
                    add("${assetUpload.pending} 个图片资源仍待上传")
                }
                if (headFailed) add("同步变化标识发布未完成，将在下一轮重试")
                // The generic notice appears only when no specific issue explains an incomplete
                // round.
                if (isEmpty() && !syncCompleted) add("目录、变更包或资源处理未完整结束")
            }
            // Pruning and clearing the cooldown happen only on a fully clean round: 30 days is
            // 2,592,000,000 ms and 120 days is 10,368,000,000 ms.
            if (syncCompleted && !headFailed && blockingIssues.isEmpty()) {
                val now = System.currentTimeMillis()
                journal.pruneUploadedChanges(now - 30L * 24 * 60 * 60 * 1000)
                journal.pruneAppliedPackets(now - 120L * 24 * 60 * 60 * 1000)
                preferences.setLastSyncAt(now)
                preferences.setSyncCooldownUntil(0)
                com.dorralin.moji.data.WebDavSyncEvents.notifyCompleted(now)
                return@withContext SyncResult(
                    uploaded = failedAttempts,
                    downloaded = downloaded.packets,
                    message = "同步完成：上传 $failedAttempts 个变更，下载 ${downloaded.packets} 个变更",
                    outcome = SyncOutcome.COMPLETE,
                )
            }
            val latestFailure = downloaded.latestFailure?.let { "；最近失败：$it" }.orEmpty()
            val cursorNotice = if (downloaded.quarantinedPackets > 0) {
                "；已保留游标和原始增量包，隔离包不会自动重试"
            } else {
                "；已保留游标和旧增量包，下一轮会继续重试"
            }
            SyncResult(
                uploaded = failedAttempts,
                downloaded = downloaded.packets,
                message = "同步未完整完成：${blockingIssues.joinToString("；")}$latestFailure$cursorNotice",
                outcome = if (downloaded.quarantinedPackets > 0) SyncOutcome.DEGRADED else SyncOutcome.PARTIAL,
                quarantinedCount = downloaded.quarantinedPackets,
                unavailableAssets = assetDownload.unavailable,
            )
        } catch (e: Exception) {
            if (e.causedByRateLimit()) {
                // A rate-limited failure blocks new rounds for 1,800,000 ms (30 minutes); the
                // exception is still rethrown.
                preferences.setSyncCooldownUntil(System.currentTimeMillis() + 30 * 60 * 1000)
            }
            Log.e("MojiSync", "WebDAV 同步失败: ${e.message}", e)
            throw e
        }
    }

    /**
     * Wraps every failure in an IllegalStateException prefixed with the step name and keeps the
     * original as its cause.
     */
    private inline fun <T> runStep(step: String, block: () -> T): T {
        return try {
            WebDavSyncEvents.notifyStep(step)
            block()
        } catch (e: Exception) {
            throw IllegalStateException("${step}失败：${e.describeFailure()}", e)
        }
    }

    private fun Throwable.describeFailure(): String {
        // Falls back to the class name, then to a fixed text, when the message is null or blank.
        val text = message?.takeIf { it.isNotBlank() } ?: this::class.simpleName ?: "未知错误"
        return text
    }
}
