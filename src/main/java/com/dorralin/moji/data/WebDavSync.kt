package com.dorralin.moji.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

// Public sync entry points take the shared sync mutex and delegate to the internal sync routines.
class WebDavSync(
    private val database: MojiDatabase,
    internal val preferences: SecurePreferences,
    internal val assetStore: ContentAssetStore,
    private val client: OkHttpClient = webDavOkHttpClient()
) {
    /**
     * Counts image uploads that failed without aborting during the current run; uploadAssetBatch
     * increments it and uploadPendingAssets reports it. It is reset only where a run starts its
     * asset work, so in runSyncSteps both uploadPendingAssets calls add to the same total and the
     * second result includes failures from the first.
     */
    private var assetUploadFailuresThisRun = 0
    /**
     * Journal of local changes over the same database and preferences; it supplies pending changes
     * for upload, records uploaded sequence numbers and is pruned after clean rounds.
     */
    internal val journal = SyncJournal(database, preferences)

    /**
     * Waits for the mutex instead of skipping, and always forces a full scan of every remote
     * device directory rather than trusting the sync head.
     */
    suspend fun sync(allowSnapshotOverwrite: Boolean = false): SyncResult = syncMutex.withLock {
        syncInternal(allowSnapshotOverwrite, forceFullScan = true)
    }

    /**
     * Waits for the shared mutex, so a snapshot upload never overlaps a sync or restore running in
     * the same process.
     */
    suspend fun uploadSnapshot(): SyncResult = syncMutex.withLock {
        uploadSnapshotInternal()
    }

    /**
     * Also waits for the mutex; the restore replaces the local database, so it must not run
     * alongside a round that reads or writes it.
     */
    suspend fun restoreSnapshot(): SyncResult = syncMutex.withLock {
        restoreSnapshotInternal()
    }

    // Returns null when another sync already holds the mutex.
    suspend fun syncIfIdle(allowSnapshotOverwrite: Boolean = false): SyncResult? {
        // tryLock does not suspend: when any other entry point holds the companion mutex, the
        // caller gets null at once. Unlike sync(), this path leaves forceFullScan false, so the
        // head freshness rules in runSyncSteps decide the scan.
        if (!syncMutex.tryLock()) return null
        return try {
            syncInternal(allowSnapshotOverwrite)
        } finally {
            syncMutex.unlock()
        }
    }


    /**
     * Background trigger that returns whether a round ran and completed. It returns false when
     * busy or unconfigured, but throws WebDavSyncCooldownException during a cooldown, and only
     * pays for a head probe when shouldProbeRemoteSyncHead asks for one.
     */
    suspend fun syncIfNeeded(): Boolean {
        // Another sync is already running; skip instead of waiting.
        if (!syncMutex.tryLock()) return false
        try {
            return withContext(Dispatchers.IO) {
                val config = preferences.webDavConfig()
                if (!config.complete) return@withContext false
                val cooldown = preferences.syncCooldownUntil()
                if (cooldown > System.currentTimeMillis()) {
                    throw WebDavSyncCooldownException(cooldown)
                }
                validateWebDavBaseUrl(config.baseUrl)
                // The base URL is validated before SyncUrls is built, so a bad address fails
                // before any request; SyncUrls, built from the base URL, device id and username,
                // supplies every remote location used below.
                val urls = SyncUrls(config.baseUrl, preferences.deviceId(), config.username)
                // Reference repair runs before the pending checks, so the decision below sees the
                // asset references as they are after repair.
                assetStore.repairMissingContentAssetRefs()
                val pendingLocalEvents = journal.pending(1).isNotEmpty()
                val pendingAssetUploads = hasPendingAssetUploads(urls.assetTarget)
                val pendingHeadPublish = preferences.pendingHeadPublish() != null
                val pendingRetryDevices = preferences.retryDeviceIds().isNotEmpty()
                // Without a recorded inventory time (0), the last sync time is used. Example: no
                // inventory and a last sync 20 minutes ago give 1,200,000 ms, which is at least
                // 900,000, so an inventory is due.
                val lastDirectoryInventory = preferences.lastDirectoryInventoryAt()
                    .takeIf { it > 0L } ?: preferences.lastSyncAt()
                // A directory inventory is due after 15 minutes.
                val directoryInventoryDue = System.currentTimeMillis() - lastDirectoryInventory >=
                    900_000L
                // The five flags feed shouldProbeRemoteSyncHead. When it returns false the round
                // runs with no probe; when it returns true, the round runs only if
                // remoteSyncHeadChanged reports a new event id, an unreadable head or a head
                // without device entries.
                val shouldProbeHead = shouldProbeRemoteSyncHead(
                    pendingLocalEvents,
                    pendingAssetUploads,
                    pendingHeadPublish,
                    pendingRetryDevices,
                    directoryInventoryDue
                )
                if (!shouldProbeHead || remoteSyncHeadChanged(urls.snapshot, config)) {
                    syncInternal(allowSnapshotOverwrite = false, forceFullScan = false).ok
                } else {
                    false
                }
            }
        } catch (error: Exception) {
            // Rate limiting is looked for anywhere in the cause chain, because runStep wraps the
            // original exception in an IllegalStateException. The exception is still rethrown
            // after the cooldown is stored.
            if (error.causedByRateLimit()) {
                // Back off for 30 minutes after being rate limited.
                preferences.setSyncCooldownUntil(System.currentTimeMillis() + 1_800_000L)
            }
            throw error
        } finally {
            // Unlock happens only on paths where tryLock succeeded, since the early return above
            // is outside this try.
            syncMutex.unlock()
        }
    }

    /**
     * Auto-sync variant: returns false quietly when auto-sync is off, the config is incomplete or
     * a cooldown is active, instead of throwing, and it also throttles how often the remote head
     * is probed.
     */
    suspend fun syncIfRemoteChanged(): Boolean {
        // Another sync is already running; skip instead of waiting.
        if (!syncMutex.tryLock()) return false
        try {
            return withContext(Dispatchers.IO) {
                val config = preferences.webDavConfig()
                if (!preferences.autoSyncEnabled() || !config.complete) return@withContext false
                if (preferences.syncCooldownUntil() > System.currentTimeMillis()) return@withContext false
                validateWebDavBaseUrl(config.baseUrl)
                val urls = SyncUrls(config.baseUrl, preferences.deviceId(), config.username)
                assetStore.repairMissingContentAssetRefs()
                val pendingLocalEvents = journal.pending(1).isNotEmpty()
                val pendingAssetUploads = hasPendingAssetUploads(urls.assetTarget)
                val pendingHeadPublish = preferences.pendingHeadPublish() != null
                val pendingRetryDevices = preferences.retryDeviceIds().isNotEmpty()
                val lastDirectoryInventory = preferences.lastDirectoryInventoryAt()
                    .takeIf { it > 0L } ?: preferences.lastSyncAt()
                // A directory inventory is due after 15 minutes.
                val directoryInventoryDue = System.currentTimeMillis() - lastDirectoryInventory >=
                    900_000L
                val shouldProbeHead = shouldProbeRemoteSyncHead(
                    pendingLocalEvents,
                    pendingAssetUploads,
                    pendingHeadPublish,
                    pendingRetryDevices,
                    directoryInventoryDue
                )
                // When a probe is wanted but the last check was under five minutes ago,
                // remoteChanged stays false and no round runs. Example: a check 2 minutes earlier
                // skips all network work until the 5 minute mark passes.
                val remoteChanged = if (shouldProbeHead) {
                    // The remote head is probed at most every 5 minutes.
                    val recentlyChecked = System.currentTimeMillis() - preferences.remoteSyncHeadCheckedAt() <
                        300_000L
                    !recentlyChecked && remoteSyncHeadChanged(urls.snapshot, config)
                } else {
                    false
                }
                if (!shouldProbeHead || remoteChanged) {
                    syncInternal(allowSnapshotOverwrite = false, forceFullScan = false).ok
                } else {
                    false
                }
            }
        } catch (error: Exception) {
            if (error.causedByRateLimit()) {
                // Back off for 30 minutes after being rate limited.
                preferences.setSyncCooldownUntil(System.currentTimeMillis() + 1_800_000L)
            }
            throw error
        } finally {
            syncMutex.unlock()
        }
    }

    /**
     * Every round needs the baseline chosen first; otherwise SyncBaselineChoiceRequired is thrown
     * before any network call. The finally clears the step indicator even when the round throws.
     */
    private suspend fun syncInternal(
        allowSnapshotOverwrite: Boolean,
        forceFullScan: Boolean = false
    ): SyncResult {
        try {
            if (!preferences.baselineReady()) throw SyncBaselineChoiceRequired()
            return runSyncSteps(allowSnapshotOverwrite, forceFullScan)
        } finally {
            WebDavSyncEvents.notifyStep(null)
        }
    }


    // Uploads the full local state as the new cloud snapshot. Each step reports its progress and a
    // failing step is rethrown with the step name; rate-limit failures start a 30 minute cooldown.
    private suspend fun uploadSnapshotInternal(): SyncResult {
        return try {
            // The override flag is raised before any remote work and lowered in the outer finally,
            // so it stays set through every early return and exception below.
            preferences.setOverrideInProgress(true)
            withContext(Dispatchers.IO) {
                val config = preferences.webDavConfig()
                require(config.complete) { "请先填写 WebDAV 地址、用户名和密码" }
                validateWebDavBaseUrl(config.baseUrl)
                val urls = SyncUrls(config.baseUrl, preferences.deviceId(), config.username)
                // stepForError names the step about to run; each step's catch uses it to prefix
                // the failure with that step's name.
                var stepForError: String
                try {
                    stepForError = "准备 WebDAV 目录"
                    try {
                        WebDavSyncEvents.notifyStep(stepForError)
                        prepareCollections(urls, config)
                    } catch (error: Exception) {
                        throw IllegalStateException("准备 WebDAV 目录失败：${error.describeFailure()}", error)
                    }
                    stepForError = "读取同步清单"
                    val existingManifest = try {
                        WebDavSyncEvents.notifyStep(stepForError)
                        readManifest(urls.snapshot, config)
                    } catch (error: Exception) {
                        throw IllegalStateException("${stepForError}失败：${error.describeFailure()}", error)
                    }
                    // When the manifest names a versioned snapshot file, that file's URL is
                    // checked; without a manifest or name the fixed snapshot URL is used.
                    val baseSnapshotUrl = snapshotUrlForManifest(urls.snapshot, existingManifest)
                    stepForError = "检查云端快照"
                    val existingSnapshot = try {
                        WebDavSyncEvents.notifyStep(stepForError)
                        resourceStatus(baseSnapshotUrl, config)
                    } catch (error: Exception) {
                        throw IllegalStateException("${stepForError}失败：${error.describeFailure()}", error)
                    }
                    // 401 and 403 stop the upload with an authorization message, and any status
                    // other than 2xx or 404 stops it as undeterminable. A 404 is allowed, since
                    // this may be the first snapshot.
                    if (existingSnapshot == 401 || existingSnapshot == 403) {
                        throw IllegalStateException("WebDAV 授权失败 HTTP $existingSnapshot，请检查用户名和应用密码")
                    }
                    if (existingSnapshot != 404 && existingSnapshot !in 200..299) {
                        throw IllegalStateException("无法确认云端快照状态 HTTP $existingSnapshot")
                    }
                    // A manifest naming a snapshot file that now returns 404 pauses the upload
                    // instead of overwriting, returning PAUSED with zero counts.
                    if (isMissingVersionedSnapshot(existingManifest, existingSnapshot)) {
                        return@withContext SyncResult(
                            0,
                            0,
                            "云端同步清单指向的完整快照不存在；请先恢复有效快照或明确重建基线",
                            SyncOutcome.PAUSED
                        )
                    }
                    // Reset so the asset result below reflects only this upload's failures.
                    assetUploadFailuresThisRun = 0
                    stepForError = "上传本地图片"
                    val assetResult = try {
                        WebDavSyncEvents.notifyStep(stepForError)
                        uploadPendingAssets(urls, config)
                    } catch (error: Exception) {
                        throw IllegalStateException("${stepForError}失败：${error.describeFailure()}", error)
                    }
                    // Publishing stops here while any image failed or is still pending; the result
                    // is PARTIAL, with both counts in its message.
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
                        // runCatching keeps archive failures inside this block: they are logged
                        // and the upload continues, so the surrounding catch only sees a failure
                        // from notifyStep.
                        val rollbackResult = runCatching {
                            archiveRemoteSnapshot(urls, existingManifest, config)
                        }
                        rollbackResult.exceptionOrNull()?.let {
                            Log.w("MojiSync", "归档云端快照失败，将直接上传新快照", it)
                        }
                    } catch (error: Exception) {
                        throw IllegalStateException("${stepForError}失败：${error.describeFailure()}", error)
                    }
                    stepForError = "上传完整快照"
                    try {
                        WebDavSyncEvents.notifyStep(stepForError)
                        publishSnapshotData(urls, config)
                    } catch (error: Exception) {
                        throw IllegalStateException("${stepForError}失败：${error.describeFailure()}", error)
                    }
                    // The pending head is marked as carrying a snapshot while keeping any revision
                    // already pending, so a packet revision waiting for publication is still
                    // published by writeSyncHead.
                    preferences.setPendingHeadPublish(
                        PendingHeadPublish(
                            preferences.pendingHeadPublish()?.revision,
                            System.currentTimeMillis(),
                            true
                        )
                    )
                    // If the head cannot be written, the snapshot is already on the server, but
                    // the result is PARTIAL and the success bookkeeping is skipped; the pending
                    // publication stays stored because writeSyncHead clears it only after a
                    // verified write.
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
                    // Success marks sync initialized, records the completion time and clears any
                    // cooldown.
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
                    if (error.causedByRateLimit()) {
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
                        // Each wrapper prefixes the step name and uses the same fallback as
                        // describeFailure: the message when not blank, else the exception's class
                        // name, else a fixed text.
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
                    // A dangling versioned name in the manifest is checked before the plain 404
                    // case, so it gives a DEGRADED result rather than the upload-first error.
                    if (isMissingVersionedSnapshot(manifest, snapshotCheck)) {
                        return@withContext SyncResult(
                            uploaded = 0,
                            downloaded = 0,
                            message = "云端同步清单指向的完整快照不存在；请先恢复有效快照或明确重建基线",
                            outcome = SyncOutcome.DEGRADED,
                        )
                    }
                    // Without a manifest-named file, 404 means no snapshot was ever uploaded, and
                    // the restore fails with an error.
                    if (snapshotCheck == 404) {
                        error("云端暂无完整快照，请先上传")
                    }
                    if (snapshotCheck == 401 || snapshotCheck == 403) {
                        error("WebDAV 授权失败 HTTP $snapshotCheck，请检查用户名和应用密码")
                    }
                    if (snapshotCheck !in 200..299) {
                        error("无法读取云端快照 HTTP $snapshotCheck")
                    }
                    // The local backup is taken before the download, so a failed download or
                    // integrity check leaves both the backup and the untouched database.
                    try {
                        WebDavSyncEvents.notifyStep("备份当前数据")
                        database.backupBeforeSyncRestore()
                    } catch (thrown: Exception) {
                        throw IllegalStateException("备份当前数据失败：${thrown.message?.takeIf(String::isNotBlank) ?: thrown::class.simpleName ?: "未知错误"}", thrown)
                    }

                    val snapshotBytes = try {
                        WebDavSyncEvents.notifyStep("下载云端快照")
                        // The download is capped at 512 MiB; getBytes rejects both a larger
                        // declared Content-Length and a longer stream.
                        getBytes(snapshotUrl, config, maxBytes = 512 * 1024 * 1024)
                    } catch (thrown: Exception) {
                        throw IllegalStateException("下载云端快照失败：${thrown.message?.takeIf(String::isNotBlank) ?: thrown::class.simpleName ?: "未知错误"}", thrown)
                    }
                    // Size and SHA-256 are checked against the manifest before replaceFromBytes,
                    // so a mismatched download never replaces the local database.
                    verifySnapshotIntegrity(snapshotBytes, manifest)
                    try {
                        WebDavSyncEvents.notifyStep("恢复本地数据库")
                        database.replaceFromBytes(snapshotBytes)
                    } catch (thrown: Exception) {
                        throw IllegalStateException("恢复本地数据库失败：${thrown.message?.takeIf(String::isNotBlank) ?: thrown::class.simpleName ?: "未知错误"}", thrown)
                    }
                    try {
                        WebDavSyncEvents.notifyStep("补齐资源引用")
                        // The same repairMissingContentAssetRefs(true) call follows the database
                        // replacement on both restore paths.
                        assetStore.repairMissingContentAssetRefs(true)
                    } catch (thrown: Exception) {
                        throw IllegalStateException("补齐资源引用失败：${thrown.message?.takeIf(String::isNotBlank) ?: thrown::class.simpleName ?: "未知错误"}", thrown)
                    }
                    val assetUpdate = try {
                        WebDavSyncEvents.notifyStep("恢复云端图片")
                        // Images referenced by the restored data but absent locally are fetched,
                        // at most assetDownloadLimitPerSync in this call.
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
                    // Cursors, retry devices and the last full-scan time are cleared, and any
                    // pending head publication from before the restore is dropped, so later rounds
                    // start their packet plan from empty state.
                    preferences.setDeviceCursors(emptyMap())
                    preferences.setRetryDeviceIds(emptySet())
                    preferences.setLastFullScanAt(0L)
                    preferences.setPendingHeadPublish(null)
                    preferences.setSyncInitialized(true)
                    // With images still missing the restore reports PARTIAL; lastSyncAt, the
                    // cooldown and the remote head baseline stay unchanged, although sync is
                    // already marked initialized.
                    if (!assetUpdate.complete) {
                        preferences.setSyncInitialized(true)
                        return@withContext SyncResult(
                            uploaded = 0,
                            downloaded = assetUpdate.downloaded,
                            message = "快照已恢复，但 ${assetUpdate.unavailable + assetUpdate.deferred} 个图片资源尚未恢复；引用已保留，将稍后重试",
                            outcome = SyncOutcome.PARTIAL,
                            unavailableAssets = assetUpdate.unavailable,
                        )
                    }
                    val finishedAt = System.currentTimeMillis()
                    // lastSyncAt takes the manifest's snapshotPublishedAt when known, so the
                    // stored time matches the restored snapshot; a restore without a manifest uses
                    // the finish time.
                    preferences.setLastSyncAt(manifest?.snapshotPublishedAt ?: finishedAt)
                    preferences.setSyncCooldownUntil(0L)
                    // Recording the current head event id means the next probe reports a change
                    // only if the remote head moves after this restore. A failure here is only
                    // logged.
                    runCatching { recordRemoteSyncHeadBaseline(urls.snapshot, config) }
                        .onFailure { Log.w("MojiSync", "记录远端同步标识失败", it) }
                    WebDavSyncEvents.notifyCompleted(finishedAt)
                    SyncResult(uploaded = 0, downloaded = 0, message = "已从云端恢复完整快照")
                } catch (e: Exception) {
                    // Back off for 30 minutes when the server rate-limited us.
                    if (e.causedByRateLimit()) {
                        preferences.setSyncCooldownUntil(System.currentTimeMillis() + 1800000L)
                    }
                    throw e
                }
            }
        } finally {
            preferences.setOverrideInProgress(false)
            WebDavSyncEvents.notifyStep(null)
        }
    }


    // Runs one sync round: checks the cooldown, loads config and the remote manifest,
    // restores the remote snapshot when needed, exchanges changes and assets, and
    // publishes the snapshot and sync head before building the result.
    private suspend fun runSyncSteps(
        allowSnapshotOverwrite: Boolean = false,
        forceFullScan: Boolean = false,
    ): SyncResult = withContext(Dispatchers.IO) {
        // The cooldown check sits outside the try, so a cooldown exception is neither logged as a
        // sync failure nor used to extend the cooldown.
        val cooldownUntil = preferences.syncCooldownUntil()
        if (cooldownUntil > System.currentTimeMillis()) {
            throw WebDavSyncCooldownException(cooldownUntil)
        }
        try {
            val config = preferences.webDavConfig()
            require(config.complete) { "请先填写 WebDAV 地址、用户名和密码" }
            validateWebDavBaseUrl(config.baseUrl)
            val urls = SyncUrls(config.baseUrl, preferences.deviceId(), config.username)
            // Each runStep reports its step name and rewraps failures with it; the order is repair
            // references, create collections, read the manifest, then check the snapshot that the
            // manifest points to.
            runStep("补齐资源引用") { assetStore.repairMissingContentAssetRefs() }
            runStep("准备 WebDAV 目录") { prepareCollections(urls, config) }
            val manifest = runStep("读取同步清单") { readManifest(urls.snapshot, config) }
            val snapshotUrl = snapshotUrlForManifest(urls.snapshot, manifest)
            val resourceCode = runStep("检查云端数据库") { resourceStatus(snapshotUrl, config) }
            if (resourceCode == 401 || resourceCode == 403) {
                error("WebDAV 授权失败 HTTP $resourceCode，请检查用户名和应用密码")
            }
            if (resourceCode != 404 && resourceCode !in 200..299) {
                error("无法确认云端数据库状态 HTTP $resourceCode")
            }
            // A manifest pointing at a missing versioned snapshot stops the round before any
            // upload or download, returning DEGRADED.
            if (isMissingVersionedSnapshot(manifest, resourceCode)) {
                return@withContext SyncResult(
                    uploaded = 0,
                    downloaded = 0,
                    message = "云端同步清单指向的完整快照不存在，已停止本轮同步；请先恢复有效快照或明确重建基线",
                    outcome = SyncOutcome.DEGRADED,
                )
            }
            // The probe reads only the shared head document, without listing device head files,
            // and records the check time when the head parses.
            val probe = probeRemoteSyncHead(urls.snapshot, config)
            val head = probe.head
            val headUsable = head?.devices != null
            // scanAge counts from the later of the last full scan and the last packet scan.
            val scanAge = System.currentTimeMillis() - maxOf(preferences.lastFullScanAt(), preferences.packetScanAt())
            // The head is trusted only when it is readable, lists devices, and a scan ran within
            // the last hour. Example: a last packet scan 70 minutes ago gives 4,200,000 ms, not
            // under 3,600,000, so the plan becomes a full scan.
            val headFresh = !probe.unreadable && headUsable && scanAge < 60L * 60 * 1000
            // sync() always passes forceFullScan true, so a manual round scans every device
            // directory regardless of the head.
            val includeRetryLegacyPackets = forceFullScan || !headFresh
            var packetPlan = planPacketScan(
                cursors = preferences.deviceCursors(),
                retryDeviceIds = preferences.retryDeviceIds(),
                head = head,
                forceFullScan = includeRetryLegacyPackets,
            )
            // Restore is needed when a snapshot exists and either this device never initialized
            // sync or its last sync predates the manifest's packetRetentionCutoff. Example: cutoff
            // 1,000,000 and lastSyncAt 900,000 require a restore; lastSyncAt 0 never triggers the
            // second case.
            val needsSnapshot = shouldRestoreRemoteSnapshot(
                snapshotStatus = resourceCode,
                syncInitialized = preferences.syncInitialized(),
                lastSyncAt = preferences.lastSyncAt(),
                manifest = manifest,
            )
            if (needsSnapshot) {
                // Overwriting non-empty local content needs explicit permission; otherwise
                // SnapshotRestoreConfirmationRequired carries the snapshot publish time, or 0
                // without a manifest, to the caller.
                if (requiresSnapshotRestoreConfirmation(
                        needsRestore = needsSnapshot,
                        localEmpty = database.isContentEmpty(),
                        allowSnapshotOverwrite = allowSnapshotOverwrite,
                    )
                ) {
                    throw SnapshotRestoreConfirmationRequired(manifest?.snapshotPublishedAt ?: 0)
                }
                // This path follows restoreSnapshotInternal but skips the image download here,
                // since downloadMissingAssets runs later in the same round.
                runStep("备份当前数据库") { database.backupBeforeSyncRestore() }
                val snapshot = runStep("恢复远端数据库") {
                    getBytes(snapshotUrl, config, 512 * 1024 * 1024)
                }
                verifySnapshotIntegrity(snapshot, manifest)
                database.replaceFromBytes(snapshot)
                runStep("补齐资源引用") { assetStore.repairMissingContentAssetRefs(true) }
                runStep("初始化恢复基线") { journal.initializeBaseline() }
                preferences.setDeviceCursors(emptyMap())
                preferences.setRetryDeviceIds(emptySet())
                preferences.setLastFullScanAt(0)
                preferences.setPendingHeadPublish(null)
                preferences.setSyncInitialized(true)
                // After a restore the plan is rebuilt as a full scan with empty cursors and no
                // retry devices, so every remote device directory is listed.
                packetPlan = planPacketScan(
                    cursors = emptyMap(),
                    retryDeviceIds = emptySet(),
                    head = head,
                    forceFullScan = true,
                )
            }
            // failedAttempts adds up the packet counts returned by both uploadPending calls and is
            // reported as the uploaded count in the result.
            var failedAttempts = 0
            assetUploadFailuresThisRun = 0
            // Legacy version-vector keys are folded into this device's id before local changes are
            // captured.
            normalizeLegacyVersionVectors(preferences.deviceId())
            // Order of the exchange: capture local changes, upload images before change packets,
            // apply remote packets, then fetch missing images. The second uploadPending sends
            // journal entries that appeared after the first pass within the same round.
            runStep("检查本地变更") { journal.captureLocalChanges() }
            runStep("上传本地图片") { uploadPendingAssets(urls, config) }
            runStep("上传本地变更") { uploadPending(urls, config) }.also { failedAttempts += it }
            val downloaded = runStep("下载远端变更") { downloadPackets(urls, config, packetPlan) }
            val assetDownload = runStep("下载远端图片") { downloadMissingAssets(urls, config) }
            runStep("上传本地变更") { uploadPending(urls, config) }.also { failedAttempts += it }
            // This pass is not wrapped in runStep, so its failures reach the outer catch without a
            // step prefix. Its result, with the download result, decides whether the round counts
            // as complete.
            val assetUpload = uploadPendingAssets(urls, config)
            val assetsComplete = assetDownload.complete && assetUpload.complete
            val syncCompleted = downloaded.complete && assetsComplete
            // A snapshot is due when the server has none, no manifest exists, or the last
            // publication is at least 24 hours old; it is only published after a fully completed
            // round.
            val snapshotDue = isSnapshotPublishDue(resourceCode, manifest, System.currentTimeMillis())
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
                // A pending packet revision is kept; only when nothing is pending is a
                // snapshot-only publication recorded, so writeSyncHead runs for it.
                if (preferences.pendingHeadPublish() == null) {
                    preferences.setPendingHeadPublish(
                        PendingHeadPublish(
                            revision = null,
                            updatedAt = System.currentTimeMillis(),
                            snapshot = true,
                        ),
                    )
                }
            }
            var headFailed = false
            val pendingHead = preferences.pendingHeadPublish()
            // The head is rewritten when packets were uploaded, a snapshot was due, a publication
            // is pending, or the remote head was unreadable or lacked device entries.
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
            // When no head was written and nothing remains pending, the current remote event id is
            // stored as the baseline for later probes. A failed head write leaves the pending
            // publication set, which skips this step.
            if (!headPublished && preferences.pendingHeadPublish() == null) {
                runCatching { recordRemoteSyncHeadBaseline(urls.snapshot, config) }
                    .onFailure {
                        Log.w("MojiSync", "读取远端同步变化标识基线失败", it)
                        headFailed = true
                    }
            }
            // blockingIssues lists every reason the round is not clean; any entry turns the result
            // into PARTIAL or DEGRADED.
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
                // Fallback entry so an incomplete round never ends up with an empty issue list.
                if (isEmpty() && !syncCompleted) add("目录、变更包或资源处理未完整结束")
            }
            // Only a clean round prunes: uploaded journal changes older than 30 days and
            // applied-packet records older than 120 days. Example: with now at 20,000,000,000 ms
            // the change cutoff is 17,408,000,000 and the packet cutoff 9,632,000,000.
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
            // The latest failure text and a note about kept cursors are appended to the joined
            // issues; the note differs when quarantined packets exist.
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
                quarantinedPackets = downloaded.quarantinedPackets,
                unavailableAssets = assetDownload.unavailable,
            )
        } catch (e: Exception) {
            // The cooldown is set from the cause chain before the failure is logged and rethrown.
            if (e.causedByRateLimit()) {
                preferences.setSyncCooldownUntil(System.currentTimeMillis() + 30 * 60 * 1000)
            }
            Log.e("MojiSync", "WebDAV 同步失败: ${e.message}", e)
            throw e
        }
    }

    /**
     * Wraps any failure in IllegalStateException prefixed with the step name and keeps the
     * original as its cause, which is what causedByRateLimit walks. Being inline, it lets a
     * block's value pass straight through.
     */
    private inline fun <T> runStep(step: String, block: () -> T): T {
        return try {
            WebDavSyncEvents.notifyStep(step)
            block()
        } catch (e: Exception) {
            throw IllegalStateException("${step}失败：${e.describeFailure()}", e)
        }
    }

    /**
     * Blank or missing messages fall back to the exception's simple class name, then to a fixed
     * text.
     */
    private fun Throwable.describeFailure(): String {
        val text = message?.takeIf { it.isNotBlank() } ?: this::class.simpleName ?: "未知错误"
        return text
    }

    fun config(): WebDavConfig = preferences.webDavConfig()
    fun saveConfig(config: WebDavConfig) = preferences.saveWebDavConfig(config)
    fun lastSyncAt(): Long = preferences.lastSyncAt()
    fun autoSyncEnabled(): Boolean = preferences.autoSyncEnabled()
    fun baselineReady(): Boolean = preferences.baselineReady()
    /**
     * Auto-sync can be enabled only after the baseline is ready; asking for true before that
     * stores false.
     */
    fun setAutoSyncEnabled(value: Boolean) = preferences.setAutoSyncEnabled(value && preferences.baselineReady())
    fun themePalette(): String = preferences.themePalette()
    fun setThemePalette(value: String) = preferences.setThemePalette(value)
    fun themeMode(): String = preferences.themeMode()
    fun setThemeMode(value: String) = preferences.setThemeMode(value)
    fun readerFontSize(): Float = preferences.readerFontSize()
    fun setReaderFontSize(value: Float) = preferences.setReaderFontSize(value)
    fun readerLineHeight(): Float = preferences.readerLineHeight()
    fun setReaderLineHeight(value: Float) = preferences.setReaderLineHeight(value)
    fun readerParagraphSpacing(): Float = preferences.readerParagraphSpacing()
    fun setReaderParagraphSpacing(value: Float) = preferences.setReaderParagraphSpacing(value)
    fun readerWidth(): Int = preferences.readerWidth()
    fun setReaderWidth(value: Int) = preferences.setReaderWidth(value)
    fun compactContentList(): Boolean = preferences.compactContentList()
    fun setCompactContentList(value: Boolean) = preferences.setCompactContentList(value)
    fun immersiveStatusBar(): Boolean = preferences.immersiveStatusBar()
    fun setImmersiveStatusBar(value: Boolean) = preferences.setImmersiveStatusBar(value)
    fun readerFontFamily(): String = preferences.readerFontFamily()
    fun setReaderFontFamily(value: String) = preferences.setReaderFontFamily(value)
    fun uiFontFamily(): String = preferences.uiFontFamily()
    fun setUiFontFamily(value: String) = preferences.setUiFontFamily(value)
    fun readerImportedFontId(): String = preferences.readerImportedFontId()
    fun readerImportedFontName(): String = preferences.readerImportedFontName()
    fun saveReaderImportedFont(id: String, name: String) = preferences.saveReaderImportedFont(id, name)


    fun journal(): SyncJournal = journal

    /**
     * Counts failure rows in two bands: failing packets with 1 to 4 failures and quarantined
     * packets with 5 or more. Example: rows with counts 1, 3 and 6 give 2 failing and 1
     * quarantined.
     */
    internal fun packetFailureCounts(): PacketFailureCounts = database.read { db ->
        fun count(selection: String, args: Array<String>): Int = db.query(
            "sync_failed_packets",
            arrayOf("packetId"),
            selection,
            args,
            null,
            null,
            null
        ).use { it.count }
        PacketFailureCounts(
            count("failCount > 0 AND failCount < ?", arrayOf("5")),
            count("failCount >= ?", arrayOf("5"))
        )
    }

    /**
     * Gives every failing or quarantined packet another chance: failure counts are capped at
     * packetFailureCountAfterManualRetry, which is 4, so a quarantined packet is downloaded again
     * and one more failure quarantines it again. The affected devices join the retry set so the
     * next round rereads their directories.
     */
    fun retryFailedPackets(): Int {
        val retryDevices = database.read { db ->
            db.query(
                "sync_failed_packets",
                arrayOf("deviceId"),
                "failCount > 0",
                null,
                null,
                null,
                null
            ).use { cursor ->
                buildSet {
                    while (cursor.moveToNext()) {
                        cursor.getString(0)?.takeIf { it.isNotBlank() }?.let(::add)
                    }
                }
            }
        }
        if (retryDevices.isEmpty()) return 0
        // The UPDATE touches every row with failCount above 0, including rows already under the
        // cap, so the returned count is the number of failing or quarantined packets.
        val changed = database.write { db ->
            db.compileStatement(
                "UPDATE sync_failed_packets SET failCount = MIN(failCount, ?) WHERE failCount > 0"
            ).use { statement ->
                statement.bindLong(1, packetFailureCountAfterManualRetry().toLong())
                statement.executeUpdateDelete()
            }
        }
        if (changed > 0) {
            preferences.setRetryDeviceIds(preferences.retryDeviceIds() + retryDevices)
        }
        return changed
    }

    fun retryQuarantinedPackets(): Int = retryFailedPackets()

    /**
     * Ignoring a quarantined packet records it as applied and deletes its failure row in one
     * transaction, so downloadPackets skips it from then on without applying its changes. Returns
     * how many packets were ignored.
     */
    fun ignoreQuarantinedPackets(): Int = database.write { db ->
        val quarantined = db.query(
            "sync_failed_packets",
            arrayOf("packetId", "deviceId"),
            "failCount >= ?",
            arrayOf("5"),
            null,
            null,
            null
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1))
            }
        }
        if (quarantined.isEmpty()) return@write 0
        db.beginTransaction()
        try {
            quarantined.forEach { (packetId, deviceId) ->
                val values = ContentValues().apply {
                    put("packetId", packetId)
                    put("deviceId", deviceId)
                    put("appliedAt", System.currentTimeMillis())
                }
                db.insertWithOnConflict("sync_applied_packets", null, values, SQLiteDatabase.CONFLICT_IGNORE)
                db.delete("sync_failed_packets", "packetId = ?", arrayOf(packetId))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        quarantined.size
    }

    /**
     * Both maintenance calls wait for the sync mutex and run their blocking requests on the IO
     * dispatcher.
     */
    suspend fun cleanupUnavailableAssets(): Int = syncMutex.withLock {
        withContext(Dispatchers.IO) { cleanupUnavailableAssetsOnIo() }
    }

    suspend fun testConnection(): String = syncMutex.withLock {
        withContext(Dispatchers.IO) { testConnectionOnIo() }
    }

    private fun cleanupUnavailableAssetsOnIo(): Int {
        val config = preferences.webDavConfig()
        require(config.complete) { "请先填写 WebDAV 地址、用户名和密码" }
        validateWebDavBaseUrl(config.baseUrl)
        val urls = SyncUrls(config.baseUrl, preferences.deviceId(), config.username)
        var discarded = 0
        // At most 64 missing local assets are checked per call. Example: a hash beginning with ab
        // and extension png is looked up as assets/ab/<hash>.png under the root directory.
        for (assetState in assetStore.missingLocalAssets().take(64)) {
            val prefix = assetState.hash.take(2)
            val assetUrl = resolveUrl(resolveUrl(urls.rootDirectory, "assets/"), "$prefix/${assetState.hash}.${assetState.ext}")
            try {
                // 只把显式 404 视为远端确实缺失；其他状态码和异常都保留引用。
                if (resourceStatus(assetUrl, config) == 404) {
                    assetStore.discardUnavailableAsset(assetState.hash)
                    discarded += 1
                }
            } catch (error: Exception) {
                Log.w("MojiSync", "确认图片 ${assetState.hash.take(12)} 是否失效失败，已保留引用", error)
            }
        }
        // Discards change local data, so the journal captures them right away for the next upload.
        if (discarded > 0) {
            journal.captureLocalChanges()
        }
        return discarded
    }

    /**
     * Runs collection setup, a directory listing and a write, read-back and overwrite test; any
     * failure is rethrown as IOException with a message from connectionTestFailureMessage.
     */
    private fun testConnectionOnIo(): String {
        val config = preferences.webDavConfig()
        require(config.complete) { "请先填写 WebDAV 地址、用户名和密码" }
        validateWebDavBaseUrl(config.baseUrl)
        val urls = SyncUrls(config.baseUrl, preferences.deviceId(), config.username)
        try {
            prepareCollections(urls, config)
            listChildren(urls.changesDirectory, config)
            verifyConnectionReadWrite(urls, config)
            return "WebDAV 连接成功：已通过目录、写入、回读与覆盖验证"
        } catch (error: Exception) {
            throw IOException(connectionTestFailureMessage(error), error)
        }
    }

    private fun verifyConnectionReadWrite(urls: SyncUrls, config: WebDavConfig) {
        // A random file name in this device's directory keeps concurrent tests apart. The first
        // write uses put and the second goes through safePut, so both upload paths and the
        // overwrite are exercised; reads are capped at 1024 bytes.
        val node = "moji-connection-test-${UUID.randomUUID()}.txt"
        val syncNodeUrl = resolveUrl(urls.deviceDirectory, node)
        val first = "moji-webdav-connectivity-${System.currentTimeMillis()}".toByteArray(StandardCharsets.UTF_8)
        val second = "moji-webdav-connectivity-replaced-${System.currentTimeMillis()}".toByteArray(StandardCharsets.UTF_8)
        try {
            put(syncNodeUrl, first, "text/plain; charset=utf-8", config)
            val readFirst = getBytes(syncNodeUrl, config, maxBytes = 1024)
            require(readFirst.contentEquals(first)) { "WebDAV 写入后回读内容不一致" }
            safePut(syncNodeUrl, second, "text/plain; charset=utf-8", config)
            val readSecond = getBytes(syncNodeUrl, config, maxBytes = 1024)
            require(readSecond.contentEquals(second)) { "WebDAV 覆盖后回读内容不一致" }
        } finally {
            // 测试完成后删除检测文件
            deleteRemoteQuietly(syncNodeUrl, config)
        }
    }
    /**
     * Returns only locally cached data; read failures become null.
     */
    fun readCachedAsset(assetUrl: String): Pair<String, ByteArray>? = runCatching {
        assetStore.read(assetUrl)
    }.getOrNull()


    @Throws(IOException::class)
    fun fetchAsset(assetUrl: String): Pair<String, ByteArray>? {
        // The local cache is tried first; a remote fetch needs a complete config and an asset URL
        // matching assetPattern, whose two groups give the hash and the extension.
        assetStore.read(assetUrl)?.let { return it }
        val config = preferences.webDavConfig()
        if (!config.complete) return null
        val match = assetPattern.find(assetUrl) ?: return null
        val hash = match.groupValues[1]
        val ext = match.groupValues[2]
        val urls = SyncUrls(config.baseUrl, preferences.deviceId(), config.username)
        // This path is resolved against urls.snapshot, with the same two-character hash prefix
        // layout as the other asset paths.
        val url = resolveUrl(urls.snapshot, "assets/${hash.take(2)}/$hash.$ext")
        execute(request(url, config).get().build()).use { response ->
            if (!response.isSuccessful) {
                Log.w(
                    "MojiSync",
                    "读取云端图片资源 ${hash.take(12)} 失败（HTTP ${response.code}），本次跳过，正文保持不变"
                )
                return null
            }
            // The MIME type comes from the extension; a blank mapping falls back to the response's
            // Content-Type header.
            val mimeType = mimeFor(ext).ifBlank { response.header("Content-Type").orEmpty() }
            val bytes = response.body?.byteStream()?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // The body is streamed and rejected once it grows past maxAssetBytes (8 MiB), so
                // an oversized response fails without being read in full.
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    require(output.size() <= maxAssetBytes) { "云端图片资源超过 8 MB 限制" }
                }
                output.toByteArray()
            } ?: return null
            // cacheRemote stores the bytes for the asset target, and its return value is the
            // result; a response without a body returns null above.
            return assetStore.cacheRemote(hash, ext, mimeType, bytes, urls.assetTarget)
        }
    }

    /**
     * Asset uploads share a 10-minute budget per call: pending assets are drained first, then, if
     * time remains, a slice of uploaded assets is rechecked at most once per 24 hours. complete
     * needs no failures in this run and nothing left pending.
     */
    private fun uploadPendingAssets(
        urls: SyncUrls,
        config: WebDavConfig
    ): AssetUploadResult {
        val now = System.currentTimeMillis()
        val verificationDue = now - preferences.lastAssetVerificationAt() >= assetVerificationIntervalMs
        val deadline = now + assetSyncBudgetMs

        drainPendingAssets(urls, config, deadline)
        if (verificationDue && System.currentTimeMillis() < deadline) {
            verifyAssetSlice(urls, config, deadline)
        }

        val pending = assetStore.pendingAssetRefs(urls.assetTarget).size
        return AssetUploadResult(
            failures = assetUploadFailuresThisRun,
            pending = pending,
            complete = assetUploadFailuresThisRun == 0 && pending == 0
        )
    }

    /**
     * Loops over fresh pending lists until nothing is pending, the deadline passes, or a whole
     * batch uploads nothing; that last exit stops a batch of persistently failing assets from
     * repeating until the deadline.
     */
    private fun drainPendingAssets(urls: SyncUrls, config: WebDavConfig, deadline: Long) {
        do {
            val pending = assetStore.pendingAssetRefs(urls.assetTarget)
            if (pending.isEmpty() || System.currentTimeMillis() >= deadline) return
            if (!uploadAssetBatch(urls, config, pending)) return
        } while (true)
    }

    /**
     * Walks uploaded assets in pages of 32 from a stored hash cursor, checking at most 128 per
     * run. The cursor is saved after every page so the next run resumes there; an empty or short
     * page ends the pass and resets the cursor. Example: 70 assets give pages of 32, 32 and 6, and
     * the short third page ends the pass.
     */
    private fun verifyAssetSlice(urls: SyncUrls, config: WebDavConfig, deadline: Long) {
        var cursor = preferences.assetVerificationCursor()
        var scanned = 0
        // If 128 are checked before the end, lastAssetVerificationAt is not updated, so
        // verification stays due and continues on the next run.
        while (scanned < assetVerificationMaxPerRun && System.currentTimeMillis() < deadline) {
            val assets = assetStore.verificationPage(cursor, urls.assetTarget, assetVerificationPageSize)
            if (assets.isEmpty()) {
                preferences.setLastAssetVerificationAt(System.currentTimeMillis())
                preferences.setAssetVerificationCursor("")
                return
            }
            uploadAssetBatch(urls, config, assets)
            scanned += assets.size
            cursor = assets.last().hash
            preferences.setAssetVerificationCursor(cursor)
            if (assets.size < assetVerificationPageSize) {
                preferences.setLastAssetVerificationAt(System.currentTimeMillis())
                preferences.setAssetVerificationCursor("")
                return
            }
        }
    }

    /**
     * Makes sure assets/ and each two-character prefix collection exist, then asks PROPFIND for
     * each asset's status and length. Returns true when at least one asset ended up marked
     * uploaded.
     */
    private fun uploadAssetBatch(
        urls: SyncUrls,
        config: WebDavConfig,
        pending: List<ContentAssetRef>
    ): Boolean {
        var uploaded = false
        val assetsRoot = resolveUrl(urls.rootDirectory, "assets/")
        ensureCollection(assetsRoot, config)
        pending.groupBy { it.hash.take(2) }.forEach { (prefix, assets) ->
            val prefixUrl = resolveUrl(assetsRoot, "$prefix/")
            ensureCollection(prefixUrl, config)
            for (asset in assets) {
                try {
                    val url = resolveUrl(prefixUrl, "${asset.hash}.${asset.ext}")
                    val remote = resourceResponse(url, config)
                    val status = remote?.first
                    val remoteSize = remote?.second
                    when {
                        // An existing file of the expected size is accepted without re-uploading;
                        // a size mismatch counts as a failure for that asset rather than being
                        // overwritten.
                        status in 200..299 && remoteSize == asset.size -> {
                            assetStore.markUploaded(urls.assetTarget, asset.hash)
                            assetStore.clearUploadFailure(urls.assetTarget, asset.hash)
                            uploaded = true
                        }
                        status in 200..299 -> error("云端已有图片资源大小校验失败：${asset.hash.take(12)}")
                        // A 404 uploads the local bytes and re-reads the server's length; the
                        // asset is marked uploaded only after the sizes agree.
                        status == 404 -> {
                            val bytes = assetStore.readBytes(asset) ?: error("本地缺少图片资源 ${asset.hash.take(12)}")
                            put(url, bytes, asset.mime, config)
                            val uploadedSize = resourceContentLength(url, config)
                            check(uploadedSize == asset.size) { "云端图片资源大小校验失败：${asset.hash.take(12)}" }
                            assetStore.markUploaded(urls.assetTarget, asset.hash)
                            assetStore.clearUploadFailure(urls.assetTarget, asset.hash)
                            uploaded = true
                        }
                        else -> error("无法确认云端图片资源状态（HTTP $status）")
                    }
                } catch (error: Exception) {
                    // 单张图片上传失败只记录并计入本轮失败数，不中断剩余资源；
                    // 限流与鉴权/权限失败则重新抛出，中止本轮。
                    if (error is WebDavRateLimitException || isFatalAssetError(error)) throw error
                    // Non-fatal failures are recorded per asset with their message and counted
                    // toward this run's failures, and the loop moves on to the next asset.
                    assetUploadFailuresThisRun += 1
                    val note = error.message ?: "资源上传失败"
                    assetStore.recordUploadFailure(urls.assetTarget, asset.hash, note)
                    Log.w(
                        "MojiSync",
                        "图片资源 ${asset.hash.take(12)} 上传失败（已记录，将按退避重试）：${error.message}"
                    )
                }
            }
        }
        return uploaded
    }

    // 401/403 及鉴权/权限类错误不属于单个资源的故障，视为致命错误，整轮中止。
    private fun isFatalAssetError(error: Throwable): Boolean {
        val message = error.message.orEmpty()
        return "HTTP 401" in message || "HTTP 403" in message ||
            "鉴权失败" in message || "权限不足" in message
    }

    /**
     * Fetches up to 64 referenced images missing locally. A 404 counts as unavailable and other
     * failures as deferred; complete also needs the candidate list to fit in the limit. Example:
     * 65 missing assets that all download still give complete false, because one was never
     * attempted.
     */
    private fun downloadMissingAssets(
        urls: SyncUrls,
        config: WebDavConfig
    ): AssetDownloadResult {
        val assetsRoot = resolveUrl(urls.rootDirectory, "assets/")
        var downloaded = 0
        var unavailable = 0
        var failures = 0
        val candidates = assetStore.missingLocalAssets()
        candidates.take(assetDownloadLimitPerSync).forEach { asset ->
            val url = resolveUrl(assetsRoot, "${asset.hash.take(2)}/${asset.hash}.${asset.ext}")
            try {
                execute(request(url, config).get().build()).use { response ->
                    when {
                        response.code == 404 -> unavailable += 1
                        response.isSuccessful -> {
                            val body = response.body ?: error("云端图片资源响应体为空")
                            // The initial buffer is the declared length capped at 64 KiB; an
                            // unknown length (-1) becomes 0.
                            val output = ByteArrayOutputStream(
                                minOf(body.contentLength().coerceAtLeast(0L), 65536L).toInt()
                            )
                            body.byteStream().use { input ->
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    require(output.size() <= maxAssetBytes) { "云端图片资源超过 8 MB 限制" }
                                }
                            }
                            val bytes = output.toByteArray()
                            // The byte count must equal the size recorded for the asset, and a
                            // null from cacheRemote is treated as a failure.
                            require(bytes.size.toLong() == asset.size) { "云端图片资源大小校验失败" }
                            val mimeType = asset.mime.ifBlank {
                                response.header("Content-Type").orEmpty()
                            }
                            val cached = assetStore.cacheRemote(
                                asset.hash, asset.ext, mimeType, bytes, urls.assetTarget
                            ) ?: error("云端图片资源校验失败")
                            // Only a non-empty cached result counts as downloaded.
                            if (cached.second.isNotEmpty()) downloaded += 1
                        }
                        else -> error("下载图片资源失败 HTTP ${response.code}")
                    }
                }
            } catch (error: Exception) {
                // 单张下载失败计入 failures 并跳过；限流与鉴权失败重新抛出。
                if (error is WebDavRateLimitException || isFatalAssetError(error)) throw error
                failures += 1
                Log.w("MojiSync", "下载云端图片资源 ${asset.hash.take(12)} 失败，本次跳过", error)
            }
        }
        return AssetDownloadResult(
            downloaded = downloaded,
            unavailable = unavailable,
            deferred = failures,
            complete = candidates.size <= assetDownloadLimitPerSync && unavailable == 0 && failures == 0
        )
    }

    /**
     * Drains the journal into packets until pending() is empty and returns how many packets were
     * written. Each packet is stored as <createdAt>-<packetId>.json, so file names begin with
     * their creation time, which packetCreatedAtFromName and remote pruning read.
     */
    private fun uploadPending(urls: SyncUrls, config: WebDavConfig): Int {
        var uploaded = 0
        while (true) {
            val operations = journal.pending()
            if (operations.isEmpty()) return uploaded
            val packet = createPacketWithinLimit(
                preferences.deviceId(),
                operations,
                deviceName = preferences.deviceName()
            )
            val url = resolveUrl(
                urls.deviceDirectory,
                "${packet.createdAt}-${packet.packetId}.json"
            )
            // The upload is checked by size before the journal is marked, so a failed write leaves
            // the changes pending for the next attempt.
            putAndVerify(url, packet.bytes, "application/json; charset=utf-8", config)
            // markUploaded receives the packet's last sequence number; the loop ends only when
            // later pending() calls stop returning these changes.
            journal.markUploaded(packet.toSeq, packet.packetId)
            // Each uploaded packet becomes the pending head revision; a later packet in the same
            // loop replaces the earlier one.
            preferences.setPendingHeadPublish(
                PendingHeadPublish(packet.packetId, packet.createdAt)
            )
            uploaded += 1
        }
    }


    // Downloads and applies the change packets of other devices. A full scan lists every device
    // directory; otherwise only the devices the plan names are read. Packets are applied in name
    // order (creation time first), and a packet already applied is skipped without downloading.
    private fun downloadPackets(urls: SyncUrls, config: WebDavConfig, plan: PacketScanPlan): PacketDownloadResult {
        val localDeviceId = preferences.deviceId()
        // A full scan lists child collections of the changes directory and takes each device id
        // from the last path segment; the trailing slash is trimmed first because remoteFileName
        // returns null for a path ending in a slash.
        val devices: List<Pair<String, String>> = if (plan.forceFullScan) {
            listChildren(urls.changesDirectory, config)
                .filter { it.collection }
                .mapNotNull { child -> remoteFileName(child.url.trimEnd('/'))?.let { it to child.url } }
        } else {
            // Otherwise only the devices in plan.changedDevices are read, at
            // <changes>/<deviceId>/.
            plan.changedDevices.map { it to resolveUrl(urls.changesDirectory, "$it/") }
        }
        val cursors = preferences.deviceCursors().toMutableMap()
        val retryDevices = preferences.retryDeviceIds().toMutableSet()
        var applied = 0
        var failed = 0
        var skippedDevices = 0
        var latestFailure: String? = null
        // Devices are visited in id order, and this device's own directory is skipped.
        for ((deviceId, directoryUrl) in devices.sortedBy { it.first }) {
            if (deviceId == localDeviceId) continue
            val children = try {
                listChildren(directoryUrl, config)
            } catch (error: Exception) {
                // Listing failures classified as ABORT end the round; others skip the device, put
                // it in the retry set and count it as skipped.
                if (classifyPacketFailure(error) == PacketFailureDisposition.ABORT) throw error
                // An unreadable device directory is skipped this round and retried later.
                Log.w("MojiSync", "读取远端设备目录失败，本轮跳过", error)
                skippedDevices += 1
                retryDevices += deviceId
                latestFailure = formatPacketFailure(error.describeFailure())
                continue
            }
            var deviceComplete = true
            val packetFiles = children
                .filter { !it.collection && it.url.endsWith(".json") }
                .sortedWith(WebDavSyncDownloadPacketsComparator())
            for (child in packetFiles) {
                // Packets already recorded as applied are skipped before any download, so repeated
                // scans only fetch new files.
                val packetId = packetNameFromUrl(child.url) ?: continue
                if (hasAppliedPacket(packetId)) continue
                // Quarantined packets wait for a manual retry or ignore.
                if (packetFailureReachedQuarantine(packetFailureCount(packetId))) {
                    deviceComplete = false
                    continue
                }
                try {
                    // Each packet is capped at MAX_SYNC_PACKET_BYTES (20 MiB) and must pass
                    // validatePacket, which also normalizes tags in place inside the changes array
                    // that is applied next.
                    val bytes = getBytes(child.url, config, MAX_SYNC_PACKET_BYTES)
                    val packet = JSONObject(bytes.toString(Charsets.UTF_8))
                    validatePacket(packet)
                    // The packet's own id and device must equal those given by its file name and
                    // directory, so a file cannot apply changes under another identity than its
                    // location.
                    require(packet.optString("packetId") == packetId && packet.optString("deviceId") == deviceId) { "同步包标识与文件位置不一致" }
                    // Fresh collections are passed for conflict copies and changed ids, so each
                    // packet's bookkeeping starts empty.
                    database.write { db ->
                        applyPacketChanges(
                            packet.getJSONArray("changes"),
                            packet.optString("deviceName"),
                            mutableListOf(),
                            LinkedHashSet(),
                            LinkedHashSet(),
                            LinkedHashSet(),
                            packetId,
                            deviceId,
                            db
                        )
                    }
                    clearPacketFailure(packetId)
                    applied += 1
                } catch (error: Exception) {
                    // ABORT rethrows and ends the round. COUNT stores another failure and
                    // quarantines the packet at 5. RETRY, such as network or HTTP errors, is only
                    // logged and does not raise the count.
                    val disposition = classifyPacketFailure(error)
                    if (disposition == PacketFailureDisposition.ABORT) throw error
                    deviceComplete = false
                    failed += 1
                    if (disposition == PacketFailureDisposition.COUNT) {
                        val count = recordPacketFailure(packetId, deviceId, formatPacketFailure(error.describeFailure()))
                        if (packetFailureReachedQuarantine(count)) {
                            Log.w("MojiSync", "远端变更包连续失败 $count 次，已隔离", error)
                        }
                        latestFailure = packetFailureSummary(packetId)
                    } else {
                        Log.w("MojiSync", "下载远端变更包失败，下一轮重试", error)
                        latestFailure = formatPacketFailure(error.describeFailure())
                    }
                }
            }
            // The device cursor moves to the head's revision only when every packet of that device
            // was applied or skipped; any failure or quarantine keeps the old cursor and puts the
            // device in the retry set.
            if (deviceComplete) {
                plan.headDevices?.get(deviceId)?.let { cursors[deviceId] = it.revision }
                retryDevices -= deviceId
            } else {
                retryDevices += deviceId
            }
        }
        // Cursors and retry devices are saved once after all devices; a full scan also updates the
        // full-scan and directory-inventory times that the sync triggers read.
        preferences.setDeviceCursors(cursors)
        preferences.setRetryDeviceIds(retryDevices)
        val now = System.currentTimeMillis()
        preferences.setPacketScanAt(now)
        if (plan.forceFullScan) {
            preferences.setLastFullScanAt(now)
            preferences.setLastDirectoryInventoryAt(now)
        }
        // The quarantine count is read from the table after the loop, so it includes packets
        // quarantined in earlier rounds.
        val quarantined = quarantinedPacketCount()
        return PacketDownloadResult(
            packets = applied,
            failedPackets = failed,
            quarantinedPackets = quarantined,
            skippedDevices = skippedDevices,
            latestFailure = latestFailure,
            complete = failed == 0 && skippedDevices == 0 && quarantined == 0,
        )
    }

    /**
     * Applies one packet inside a single transaction: changes are parsed, resolved against stored
     * state, written to their tables and to sync_object_state, and the packet is recorded in
     * sync_applied_packets before commit. A throw anywhere rolls all of it back, so a packet is
     * either fully applied and marked or not at all.
     */
    private fun applyPacketChanges(
        changes: JSONArray,
        packetDevice: String,
        replayedSnapshots: MutableList<Note>,
        changedClipIds: LinkedHashSet<String>,
        changedNoteIds: LinkedHashSet<String>,
        changedAssets: LinkedHashSet<String>,
        packetId: String,
        remoteDeviceId: String,
        writable: SQLiteDatabase
    ) {
        writable.beginTransaction()
        try {
            // Sorting puts assets first, categories and tags next, then clips, notes and quick
            // notes, then annotations, each group in seq order. Example: an annotation at seq 7, a
            // clip at seq 3 and an asset at seq 9 apply as asset 9, clip 3, annotation 7.
            val ordered = (0 until changes.length())
                .map { changes.getJSONObject(it) }
                // Apply changes by entity priority first, then by sequence number.
                .sortedWith(compareBy({ syncEntityPriority(it.optString("entityType")) }, { it.optLong("seq") }))
            ordered.forEachIndexed { index, raw ->
                val incoming = try {
                    raw.toSyncState()
                } catch (throwable: Exception) {
                    val entityType = raw.optString("entityType", "未知对象")
                    val entityId = raw.optString("entityId", "未知 ID")
                    val reason = throwable.message ?: "字段为空"
                    // The error gives the 1-based position in the sorted order together with the
                    // entity type and id.
                    throw IllegalStateException("第 ${index + 1} 条变更解析失败（$entityType / $entityId）：$reason", throwable)
                }
                if (
                    incoming.entityType == "annotation" &&
                    incoming.operation == "upsert" &&
                    incoming.payload != null
                ) {
                    // An annotation upsert is dropped when its clip's stored state is a delete
                    // that is newer, or equally new from a source device that sorts the same or
                    // later.
                    val clipId = JSONObject(incoming.payload).optString("clipId")
                    val parent = readState(writable, "clip", clipId)
                    if (
                        parent?.operation == "delete" &&
                        (parent.modifiedAt > incoming.modifiedAt ||
                            (parent.modifiedAt == incoming.modifiedAt && parent.sourceDevice >= incoming.sourceDevice))
                    ) {
                        // 父采藏已有更新或同时的删除记录时，跳过该标注。
                        return@forEachIndexed
                    }
                }
                val current = readState(writable, incoming.entityType, incoming.entityId)
                // The winner and merged version vector come from resolveConflictWithWinner;
                // content is sanitized before it is stored or compared.
                val conflict = resolveConflictWithWinner(current, incoming)
                val incomingSanitized = sanitizeSyncedContent(conflict.state)
                // For concurrent edits of notes or clips, the losing side is saved as a new
                // conflict-copy note in the same transaction and queued for the journal after
                // commit.
                val preservedConflict = preserveConcurrentConflict(
                    db = writable,
                    local = current,
                    remote = incoming,
                    resolved = incomingSanitized,
                    winner = conflict.winner,
                    concurrent = conflict.concurrent,
                    remoteDeviceName = packetDevice,
                    localDeviceName = preferences.deviceName()
                )
                preservedConflict?.let(replayedSnapshots::add)
                // Nothing is written when the stored state already matches the sanitized result.
                if (current?.sameAs(incomingSanitized) == true) return@forEachIndexed

                if (incomingSanitized.entityType == "asset" && incomingSanitized.operation == "delete") {
                    // 资源的删除记录不在此应用。
                    return@forEachIndexed
                }

                // The object row is written before its sync state, both inside the transaction.
                applyObject(writable, incomingSanitized)
                writeState(writable, incomingSanitized)

                when (incomingSanitized.entityType) {
                    "clip" -> changedClipIds.add(incomingSanitized.entityId)
                    "note" -> changedNoteIds.add(incomingSanitized.entityId)
                    "asset" -> changedAssets.add(incomingSanitized.entityId)
                }
            }

            // Any clip whose content, cover or favicon, or note whose body, contains a changed
            // asset's hash is added to the rebuild sets, so an asset change refreshes every
            // content that mentions it.
            changedAssets.forEach { assetId ->
                writable.query(
                    "clips", arrayOf("id"),
                    "(instr(COALESCE(content, ''), ?) > 0 OR instr(COALESCE(cover, ''), ?) > 0 OR instr(COALESCE(favicon, ''), ?) > 0)",
                    arrayOf(assetId, assetId, assetId), null, null, null
                ).use { while (it.moveToNext()) changedClipIds.add(it.getString(0)) }
                writable.query(
                    "notes", arrayOf("id"), "instr(COALESCE(body, ''), ?) > 0",
                    arrayOf(assetId), null, null, null
                ).use { while (it.moveToNext()) changedNoteIds.add(it.getString(0)) }
            }
            // Rebuild content assets for every clip and note touched by this packet.
            changedClipIds.forEach { assetStore.rebuildContentAssets(writable, "clip", it) }
            changedNoteIds.forEach { assetStore.rebuildContentAssets(writable, "note", it) }
            // CONFLICT_IGNORE keeps the first applied time when the same packet id is recorded
            // again.
            writable.insertWithOnConflict(
                "sync_applied_packets", null,
                ContentValues().apply {
                    put("packetId", packetId)
                    put("deviceId", remoteDeviceId)
                    put("appliedAt", System.currentTimeMillis())
                },
                SQLiteDatabase.CONFLICT_IGNORE
            )
            writable.setTransactionSuccessful()
        } finally {
            writable.endTransaction()
        }
        // This line runs only after the transaction ended without a throw, so conflict copies are
        // journaled only for packets that committed.
        replayedSnapshots.forEach(journal::recordNote)
    }

    /**
     * Checks the envelope: protocol 2, hex-and-dash ids of 16 to 160 characters for the packet and
     * 16 to 64 for the device, a creation time at most 10 years ahead, a device name already in
     * normalized form, a valid seq range and 1 to 500 changes, each then checked by
     * validateChange.
     */
    private fun validatePacket(packet: JSONObject) {
        require(packet.optInt("protocol", -1) == 2) { "不支持的同步协议版本" }
        val packetId = packet.optString("packetId")
        val deviceId = packet.optString("deviceId")
        require(packetId.matches(Regex("^[a-f0-9-]{16,160}$", RegexOption.IGNORE_CASE))) { "同步包标识无效" }
        require(deviceId.matches(Regex("^[a-f0-9-]{16,64}$", RegexOption.IGNORE_CASE))) { "同步设备标识无效" }
        val createdAt = packet.optLong("createdAt")
        require(createdAt > 0L && createdAt <= System.currentTimeMillis() + 10 * 365 * 24 * 60L * 60L * 1000L) { "同步包时间无效" }
        val normalizedDeviceName = packet.optString("deviceName")
        // The name must survive normalizeDeviceName unchanged. Example: "Pad  2" collapses to "Pad
        // 2", so a packet carrying the first form is rejected.
        require(normalizedDeviceName == normalizeDeviceName(normalizedDeviceName)) { "同步设备名称无效" }
        val fromSeq = packet.optLong("fromSeq")
        val toSeq = packet.optLong("toSeq")
        require(fromSeq > 0 && toSeq >= fromSeq) { "同步包序号无效" }
        val changes = packet.optJSONArray("changes") ?: error("同步包缺少变更内容")
        val count = changes.length()
        require(count in 1 until 501) { "同步包变更数量无效" }
        for (index in 0 until count) {
            val change = changes.optJSONObject(index) ?: error("同步变更格式无效")
            validateChange(change, deviceId)
        }
    }

    /**
     * Validates one change and normalizes it in place: for clips, notes and quick notes the tags
     * are rewritten into the change's payload, so later parsing sees the normalized list. Deletes
     * must carry a JSON null payload; upserts need a JSON object of at most 10 MiB.
     */
    private fun validateChange(change: JSONObject, packetDeviceId: String) {
        val entityType = change.optString("entityType")
        val entityId = change.optString("entityId")
        val operation = change.optString("operation")
        require(entityType in SYNC_ENTITY_TYPES) { "同步对象类型无效" }
        require(entityId.isNotBlank() && entityId.length <= 500) { "同步对象标识无效" }
        require(operation == "upsert" || operation == "delete") { "同步对象操作无效" }
        require(change.optLong("seq") > 0 && validModifiedAt(change.optLong("modifiedAt"))) { "同步对象版本无效" }
        // Every change must come from the packet's own device and carry a version vector that
        // includes that device.
        require(change.optString("sourceDevice") == packetDeviceId) { "同步对象来源设备不一致" }
        val vector = change.optJSONObject("versionVector") ?: error("同步对象版本向量缺失")
        require(validVersionVector(vector, packetDeviceId)) { "同步对象版本向量无效" }
        if (operation == "delete") {
            require(change.isNull("payload")) { "删除变更不应包含内容" }
            return
        }
        val payloadText = change.optString("payload", "")
        require(payloadText.isNotBlank() && payloadText.toByteArray(Charsets.UTF_8).size <= 10_485_760) { "同步对象内容无效" }
        val payload = runCatching { JSONObject(payloadText) }.getOrElse { error("同步对象内容不是有效 JSON") }
        if (entityType == "quickNote" || entityType == "note" || entityType == "clip") {
            // Quick notes allow 8 tags of up to 20 characters; clips and notes allow 500 tags of
            // up to 100.
            val maxTags = if (entityType == "quickNote") 8 else 500
            val maxLength = if (entityType == "quickNote") 20 else 100
            val normalizedTags = normalizeIncomingSyncTags(payload.opt("tags"), maxTags, maxLength) ?: error("同步对象标签无效")
            val finalTags = if (entityType == "quickNote") normalizeQuickNoteTags(normalizedTags) else normalizedTags
            payload.put("tags", JSONArray(finalTags))
            change.put("payload", payload.toString())
        }
        if (entityType == "asset") {
            // Asset payloads must use their 64-hex hash as id, a MIME type allowed for the
            // extension once parameters are dropped, and a size from 1 byte to 8 MiB. Example: ext
            // jpg with mime "image/jpeg; q=1" passes, mime image/png fails.
            val ext = payload.optString("ext").lowercase(Locale.ROOT)
            val mime = payload.optString("mime").lowercase(Locale.ROOT).substringBefore(';')
            val allowedMimes = SYNC_ASSET_MIME_BY_EXT[ext].orEmpty()
            require(payload.optString("hash") == entityId && entityId.matches(Regex("^[a-f0-9]{64}$", RegexOption.IGNORE_CASE)) && mime in allowedMimes && isRemoteAssetSizeAllowed(payload.optLong("size"))) { "图片资源元数据无效" }
        } else if (entityType != "category" && entityType != "tag") {
            require(payload.optString("id") == entityId) { "同步对象内容与标识不一致" }
        }
        when (entityType) {
            "annotation" -> require(payload.optString("clipId").let { it.isNotBlank() && it.length <= 500 } && payload.optString("quote").length <= 100_000 && payload.optString("color").isNotBlank()) { "批注对象内容无效" }
            "clip" -> require(payload.opt("url") is String && payload.optString("url").length <= 4000 && payload.opt("title") is String && payload.optString("title").length <= 1000 && payload.opt("content") is String && payload.optString("content").toByteArray(Charsets.UTF_8).size <= 10_485_760 && payload.optJSONArray("tags").validSyncTags()) { "剪藏对象内容无效" }
            "note" -> require(payload.opt("title") is String && payload.opt("body") is String && payload.optString("title").length <= 1000 && payload.optString("body").toByteArray(Charsets.UTF_8).size <= 10_485_760 && payload.optJSONArray("tags").validSyncTags()) { "笔记对象内容无效" }
            "quickNote" -> require(
                payload.opt("content") is String &&
                    payload.optString("content").length <= 200_000 &&
                    (!payload.has("contentHtml") || payload.isNull("contentHtml") || (payload.opt("contentHtml") is String && payload.optString("contentHtml").length <= 200_000)) &&
                    payload.optJSONArray("tags").validSyncTags(8, 20) &&
                    payload.optLong("createdAt") > 0 &&
                    payload.optLong("updatedAt") > 0
            ) { "小记对象内容无效" }
            "category", "tag" -> require(payload.optString("name") == entityId && entityId.length <= 100 && payload.optLong("createdAt") > 0) { "分类名称无效" }
        }
    }

    /**
     * Writes one resolved change to its table. Deleting a clip also deletes its annotations;
     * category and tag rows are keyed by name and asset rows by hash. Upserts replace existing
     * rows, except categories and tags, which keep an existing row with the same name.
     */
    private fun applyObject(db: SQLiteDatabase, change: SyncState) {
        if (change.operation == "delete") {
            if (change.entityType == "clip") {
                db.delete("annotations", "clipId = ?", arrayOf(change.entityId))
            }
            val table = when (change.entityType) {
                "clip" -> "clips"
                "annotation" -> "annotations"
                "note" -> "notes"
                "quickNote" -> "quick_notes"
                "category" -> "categories"
                "tag" -> "tags"
                "asset" -> "assets"
                else -> return
            }
            val column = if (change.entityType == "category" || change.entityType == "tag") "name" else if (change.entityType == "asset") "hash" else "id"
            db.delete(table, "$column = ?", arrayOf(change.entityId))
            return
        }
        val payload = JSONObject(change.payload ?: error("同步对象缺少内容"))
        when (change.entityType) {
            "clip" -> db.insertWithOnConflict("clips", null, payload.clipValues(), SQLiteDatabase.CONFLICT_REPLACE)
            "note" -> db.insertWithOnConflict("notes", null, payload.noteValues(), SQLiteDatabase.CONFLICT_REPLACE)
            "quickNote" -> {
                // The locally stored tags are passed along when the quick note row is rebuilt.
                val currentTags = db.query("quick_notes", arrayOf("tags"), "id = ?", arrayOf(change.entityId), null, null, null, "1").use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else "[]"
                }
                // quickNoteValues uses the stored tags only when the payload carries no tags
                // array.
                db.insertWithOnConflict("quick_notes", null, payload.quickNoteValues(currentTags), SQLiteDatabase.CONFLICT_REPLACE)
            }
            "annotation" -> db.insertWithOnConflict("annotations", null, payload.annotationValues(), SQLiteDatabase.CONFLICT_REPLACE)
            "category" -> db.insertWithOnConflict("categories", null, ContentValues().apply { put("name", payload.getString("name")); put("createdAt", payload.optLong("createdAt", change.modifiedAt)) }, SQLiteDatabase.CONFLICT_IGNORE)
            "tag" -> db.insertWithOnConflict("tags", null, ContentValues().apply { put("name", payload.getString("name")); put("createdAt", payload.optLong("createdAt", change.modifiedAt)) }, SQLiteDatabase.CONFLICT_IGNORE)
            "asset" -> db.insertWithOnConflict("assets", null, ContentValues().apply {
                // Asset rows take both createdAt and lastSeenAt from the change's modifiedAt.
                put("hash", payload.getString("hash"))
                put("mime", payload.getString("mime"))
                put("ext", payload.getString("ext"))
                put("size", payload.getLong("size"))
                put("createdAt", change.modifiedAt)
                put("lastSeenAt", change.modifiedAt)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    private fun hasAppliedPacket(packetId: String): Boolean {
        return database.read { db ->
            db.query("sync_applied_packets", arrayOf("packetId"), "packetId = ?", arrayOf(packetId), null, null, null, "1").use { it.moveToFirst() }
        }
    }

    /**
     * Returns 0 for packets with no failure row.
     */
    private fun packetFailureCount(packetId: String): Int {
        return database.read { db ->
            db.query("sync_failed_packets", arrayOf("failCount"), "packetId = ?", arrayOf(packetId), null, null, null, "1").use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
        }
    }

    // Devices with a packet that failed five or more times are quarantined.
    private fun quarantinedDeviceIds(): Set<String> {
        return database.read { db ->
            db.query("sync_failed_packets", arrayOf("deviceId"), "failCount >= ?", arrayOf("5"), null, null, null).use { cursor ->
                buildSet {
                    while (cursor.moveToNext()) {
                        cursor.getString(0)?.takeIf { it.isNotBlank() }?.let { add(it) }
                    }
                }
            }
        }
    }

    private fun quarantinedPacketCount(): Int {
        return database.read { db ->
            db.query("sync_failed_packets", arrayOf("packetId"), "failCount >= ?", arrayOf("5"), null, null, null).use { it.count }
        }
    }

    /**
     * The count is read and then rewritten with INSERT OR REPLACE, keeping at most 500 characters
     * of error text; the new count is returned for the quarantine check.
     */
    private fun recordPacketFailure(packetId: String, deviceId: String, message: String): Int {
        val nextCount = packetFailureCount(packetId) + 1
        database.write { db ->
            db.execSQL(
                "INSERT OR REPLACE INTO sync_failed_packets (packetId,deviceId,failCount,lastError,lastFailedAt) VALUES (?,?,?,?,?)",
                arrayOf(packetId, deviceId, nextCount, message.take(500), System.currentTimeMillis())
            )
        }
        return nextCount
    }

    private fun clearPacketFailure(packetId: String) {
        database.write { db -> db.delete("sync_failed_packets", "packetId = ?", arrayOf(packetId)) }
    }

    private fun packetFailureSummary(packetId: String): String? {
        return database.read { db ->
            db.query("sync_failed_packets", arrayOf("lastError"), "packetId = ?", arrayOf(packetId), null, null, null, "1").use { cursor ->
                if (cursor.moveToFirst()) formatPacketFailure(cursor.getString(0).orEmpty()) else null
            }
        }
    }

    /**
     * Rewrites stored version vectors in sync_object_state and sync_changes that carry non-device
     * keys, in one transaction, and returns how many rows changed. Rows for which
     * normalizeVersionVector returns null are left alone, and nothing runs when this device's own
     * id is not a valid device id.
     */
    private fun normalizeLegacyVersionVectors(deviceId: String): Int {
        if (!SYNC_DEVICE_ID_RE.matches(deviceId)) return 0
        var updated = 0
        database.write { db ->
            db.beginTransaction()
            try {
                for (table in listOf("sync_object_state", "sync_changes")) {
                    val rows = mutableListOf<Pair<Long, String>>()
                    db.rawQuery(
                        "SELECT rowid, versionVector FROM $table WHERE versionVector IS NOT NULL AND versionVector NOT IN ('', '{}')",
                        null,
                    ).use { cursor ->
                        while (cursor.moveToNext()) rows.add(Pair(cursor.getLong(0), cursor.getString(1)))
                    }
                    for ((rowId, vector) in rows) {
                        val normalized = normalizeVersionVector(vector, deviceId) ?: continue
                        db.execSQL("UPDATE $table SET versionVector = ? WHERE rowid = ?", arrayOf(normalized.toString(), rowId))
                        updated++
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        if (updated > 0) Log.w("MojiSync", "已归一化遗留设备键的对象状态 ${updated} 条")
        return updated
    }

    /**
     * A missing PROPFIND result is reported as 404.
     */
    internal fun resourceStatus(url: String, config: WebDavConfig): Int {
        return resourceResponse(url, config)?.first ?: 404
    }

    private fun resourceContentLength(url: String, config: WebDavConfig): Long? {
        return resourceResponse(url, config)?.second
    }

    /**
     * Sends a Depth 0 PROPFIND and returns the status with getcontentlength. The length is null
     * for non-2xx replies, an empty body, bodies over 2 MiB, or any DOCTYPE or ENTITY declaration;
     * the parser also has DTDs, external entities and entity expansion turned off.
     */
    private fun resourceResponse(url: String, config: WebDavConfig): Pair<Int, Long?>? {
        execute(request(url, config).method("PROPFIND", "<?xml version=\"1.0\" encoding=\"utf-8\"?><propfind xmlns=\"DAV:\"><prop><resourcetype/><getcontentlength/><getlastmodified/></prop></propfind>".toRequestBody("application/xml; charset=utf-8".toMediaType())).header("Depth", "0").build()).use { r ->
            if (r.code !in 200..299) return Pair(r.code, null)
            val bs = r.body?.bytes() ?: return Pair(r.code, null)
            if (bs.size > 2_097_152 || bs.toString(Charsets.UTF_8).contains(Regex("<!DOCTYPE|<!ENTITY", RegexOption.IGNORE_CASE))) return Pair(r.code, null)
            val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            factory.setFeatureIfSupported("http://apache.org/xml/features/disallow-doctype-decl", true)
            factory.setFeatureIfSupported("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeatureIfSupported("http://xml.org/sax/features/external-parameter-entities", false)
            factory.setFeatureIfSupported("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            runCatching { factory.isXIncludeAware = false }
            factory.isExpandEntityReferences = false
            val node = factory.newDocumentBuilder().parse(ByteArrayInputStream(bs)).getElementsByTagNameNS("*", "getcontentlength").item(0)
            return Pair(r.code, node?.textContent?.trim()?.toLongOrNull())
        }
    }

    /**
     * Fetches only the ETag, for servers that leave it out of GET responses. 404 gives null; other
     * failures throw, so a conditional write never proceeds on an unknown version.
     */
    private fun resourceEtag(url: String, config: WebDavConfig): String? {
        execute(request(url, config).method("PROPFIND", "<?xml version=\"1.0\" encoding=\"utf-8\"?><propfind xmlns=\"DAV:\"><prop><getetag/></prop></propfind>".toRequestBody("application/xml; charset=utf-8".toMediaType())).header("Depth", "0").build()).use { r ->
            if (!r.isSuccessful) {
                if (r.code == 404) return null
                throw IllegalStateException("无法确认 WebDAV 资源版本（HTTP ${r.code}）")
            }
            val bs = r.body?.bytes() ?: return null
            if (bs.size > 2_097_152 || bs.toString(Charsets.UTF_8).contains(Regex("<!DOCTYPE|<!ENTITY", RegexOption.IGNORE_CASE))) return null
            val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            factory.setFeatureIfSupported("http://apache.org/xml/features/disallow-doctype-decl", true)
            factory.setFeatureIfSupported("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeatureIfSupported("http://xml.org/sax/features/external-parameter-entities", false)
            factory.setFeatureIfSupported("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            runCatching { factory.isXIncludeAware = false }
            factory.isExpandEntityReferences = false
            val node = factory.newDocumentBuilder().parse(ByteArrayInputStream(bs)).getElementsByTagNameNS("*", "getetag").item(0)
            return normalizeConditionalETag(node?.textContent)
        }
    }

    private fun readManifest(snapshotUrl: String, config: WebDavConfig): RemoteManifest? =
        readManifestDocument(snapshotUrl, config).manifest

    /**
     * Reads sync-manifest.json beside the snapshot with caching disabled. 404 gives an empty
     * document, and bodies must be 1 to 64 KiB. The ETag comes from the response header, or from a
     * separate PROPFIND only when includeEtag asks for one.
     */
    private fun readManifestDocument(snapshotUrl: String, config: WebDavConfig, includeEtag: Boolean = false): RemoteManifestDocument {
        val manifestUrl = resolveUrl(snapshotUrl, "sync-manifest.json")
        execute(request(manifestUrl, config).get().header("Cache-Control", "no-cache").header("Pragma", "no-cache").build()).use { r ->
            if (r.code == 404) return RemoteManifestDocument(null, null)
            if (!r.isSuccessful) throw IllegalStateException("读取 WebDAV 同步清单失败 HTTP ${r.code}")
            val bs = r.body?.bytes() ?: throw IllegalStateException("WebDAV 同步清单内容为空")
            require(bs.size in 1..65_536) { "WebDAV 同步清单无效" }
            val json = JSONObject(bs.toString(Charsets.UTF_8))
            val etag = normalizeConditionalETag(r.header("ETag"))
                ?: if (includeEtag) resourceEtag(manifestUrl, config) else null
            return RemoteManifestDocument(
                parseRemoteManifest(json),
                etag,
            )
        }
    }

    /**
     * Publishes a manifest for a snapshot already uploaded, with compare-and-swap retries. Each of
     * up to 3 attempts rereads the manifest and its ETag, refuses to replace a manifest whose
     * snapshot is as new or newer, writes conditionally, then rereads to confirm its own name,
     * time and hash are stored.
     */
    private fun writeManifest(
        snapshotUrl: String,
        config: WebDavConfig,
        snapshotPublishedAt: Long,
        snapshotName: String,
        snapshotBytes: Long,
        snapshotSha256: String,
    ) {
        require(REMOTE_SNAPSHOT_NAME_PATTERN.matches(snapshotName)) { "拒绝写入非法快照文件名的同步清单" }
        require(snapshotBytes > 0 && snapshotSha256.matches(Regex("^[a-fA-F0-9]{64}$"))) { "拒绝写入缺少有效完整性信息的同步清单" }
        val manifestUrl = resolveUrl(snapshotUrl, "sync-manifest.json")
        repeat(3) { attempt ->
            val current = readManifestDocument(snapshotUrl, config, includeEtag = true)
            require(!shouldRejectSnapshotPublish(current.manifest?.snapshotPublishedAt, snapshotPublishedAt)) { "云端已有更新的完整快照，已拒绝用较旧快照覆盖同步清单" }
            val now = System.currentTimeMillis()
            val manifest = JSONObject().apply {
                put("protocol", 2)
                put("snapshotPublishedAt", snapshotPublishedAt)
                // packetRetentionCutoff is 90 days (7,776,000,000 ms) before now; devices whose
                // last sync is older must restore the snapshot, per shouldRestoreRemoteSnapshot.
                put("packetRetentionCutoff", now - 7_776_000_000L)
                put("updatedAt", now)
                put("snapshotName", snapshotName)
                put("snapshotBytes", snapshotBytes)
                put("snapshotSha256", snapshotSha256.lowercase(Locale.US))
            }
            val bytes = manifest.toString().toByteArray(StandardCharsets.UTF_8)
            // The write is conditional when no manifest exists yet (If-None-Match: *) or an ETag
            // is known (If-Match); only an existing manifest with no ETag at all falls back to
            // safePut.
            val conditionalPublish = current.manifest == null || current.etag != null
            if (conditionalPublish) {
                // Conflict statuses accepted by shouldRetryConditionalWrite jump straight to the
                // next attempt without verification.
                putConditional(manifestUrl, bytes, "application/json; charset=utf-8", current.etag, createOnly = current.manifest == null, config).use { r ->
                    if (shouldRetryConditionalWrite(r.code)) return@repeat
                    if (!r.isSuccessful) throw IllegalStateException("发布 WebDAV 同步清单失败 HTTP ${r.code}")
                }
            } else safePut(manifestUrl, bytes, "application/json; charset=utf-8", config)
            val verified = readManifest(snapshotUrl, config)
            if (verified != null && verified.snapshotPublishedAt == snapshotPublishedAt && verified.snapshotName == snapshotName && verified.snapshotSha256 == snapshotSha256.lowercase(Locale.US)) return
            // A mismatch after the write means another writer got in between; the first two
            // attempts retry and the third throws.
            check(attempt < 2) { "WebDAV 同步清单写入后校验失败，可能有其他设备并发发布" }
        }
        throw IllegalStateException("WebDAV 同步清单并发发布冲突，已重试 3 次仍未成功")
    }

    private fun syncHeadUrl(snapshotUrl: String): String = resolveUrl(snapshotUrl, "sync-head.json")

    private fun hasPendingAssetUploads(target: String): Boolean =
        assetStore.hasPendingUploads(target)


    // Latest head per device from the "sync-heads/" collection, keyed by device id.
    private fun readRemoteDeviceHeads(snapshotUrl: String, config: WebDavConfig): List<RemoteDeviceSyncHead> {
        val headsUrl = resolveUrl(snapshotUrl, "sync-heads/")
        val latest = LinkedHashMap<String, RemoteDeviceSyncHead>()
        for (child in listChildren(headsUrl, config)) {
            if (child.collection) continue
            val name = runCatching { URI(child.url).path.substringAfterLast('/') }.getOrNull() ?: continue
            val parsed = parseRemoteDeviceHeadName(name) ?: continue
            // The file's server modification time becomes updatedAt, with 1 when missing; for each
            // device the newest file wins, and the result is ordered oldest first.
            val head = parsed.copy(updatedAt = child.lastModified?.takeIf { it > 0L } ?: 1L)
            val existing = latest[head.deviceId]
            if (existing != null && head.updatedAt < existing.updatedAt) continue
            latest[head.deviceId] = head
        }
        return latest.values.sortedBy { it.updatedAt }
    }

    /**
     * A corrupt head document raises SyncHeadFormatException; otherwise the head is merged with
     * the per-device head files unless includeDeviceHeads is false.
     */
    private fun readRemoteSyncHead(
        snapshotUrl: String,
        config: WebDavConfig,
        includeDeviceHeads: Boolean = true,
    ): RemoteSyncHead? {
        val document = readRemoteSyncHeadDocument(snapshotUrl, config)
        if (document.corrupt) {
            throw SyncHeadFormatException("\u8fdc\u7aef\u540c\u6b65\u53d8\u5316\u6807\u8bc6\u683c\u5f0f\u65e0\u6548")
        }
        if (!includeDeviceHeads) return document.head
        return mergeRemoteDeviceHeads(document.head, readRemoteDeviceHeads(snapshotUrl, config))
    }

    /**
     * 404 and 410 give an empty, non-corrupt document, and other non-2xx statuses throw. An empty
     * body, one over 64 KiB, or one parseRemoteSyncHead cannot read is returned as corrupt
     * together with whatever ETag was found.
     */
    private fun readRemoteSyncHeadDocument(
        snapshotUrl: String,
        config: WebDavConfig,
        includeEtag: Boolean = false,
    ): RemoteSyncHeadDocument {
        val headUrl = syncHeadUrl(snapshotUrl)
        execute(
            request(syncHeadUrl(snapshotUrl), config).get()
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .build()
        ).use { response ->
            // A missing head is not an error: nothing has been published yet.
            if (response.code == 404 || response.code == 410) {
                return RemoteSyncHeadDocument(null, null, false)
            }
            check(response.isSuccessful) {
                "\u8bfb\u53d6\u8fdc\u7aef\u540c\u6b65\u53d8\u5316\u6807\u8bc6\u5931\u8d25 HTTP ${response.code}"
            }
            val bytes = response.body?.bytes()
                ?: error("\u8fdc\u7aef\u540c\u6b65\u53d8\u5316\u6807\u8bc6\u4e3a\u7a7a")
            val etag = normalizeConditionalETag(response.header("ETag"))
                ?: if (includeEtag) resourceEtag(headUrl, config) else null
            if (bytes.isEmpty() || bytes.size > 65536) {
                return RemoteSyncHeadDocument(null, etag, true)
            }
            val head = parseRemoteSyncHead(String(bytes, StandardCharsets.UTF_8))
            return RemoteSyncHeadDocument(head, etag, head == null)
        }
    }

    /**
     * Compares the remote head's event id, or the __missing__ sentinel when there is no head, with
     * the stored id. A format error returns an unreadable probe marked changed and does not record
     * a check time; other failures propagate.
     */
    private fun probeRemoteSyncHead(snapshotUrl: String, config: WebDavConfig): SyncHeadProbe {
        val head = try {
            readRemoteSyncHead(snapshotUrl, config, false)
        } catch (e: SyncHeadFormatException) {
            return SyncHeadProbe(true, null, true)
        }
        preferences.setRemoteSyncHeadCheckedAt(System.currentTimeMillis())
        val eventId = head?.eventId ?: "__missing__"
        return SyncHeadProbe(eventId != preferences.remoteSyncHeadEventId(), head, false)
    }

    /**
     * A head without a devices map also counts as changed, which makes the caller run a round.
     */
    private fun remoteSyncHeadChanged(snapshotUrl: String, config: WebDavConfig): Boolean {
        val probe = probeRemoteSyncHead(snapshotUrl, config)
        return probe.changed || probe.unreadable || probe.head?.devices == null
    }

    private fun readRemoteSyncHeadEventId(snapshotUrl: String, config: WebDavConfig): String =
        readRemoteSyncHead(snapshotUrl, config, false)?.eventId ?: "__missing__"

    /**
     * Stores the current remote event id as already seen, so later probes only react to newer
     * publications.
     */
    private fun recordRemoteSyncHeadBaseline(snapshotUrl: String, config: WebDavConfig) {
        preferences.setRemoteSyncHeadEventId(readRemoteSyncHeadEventId(snapshotUrl, config))
    }

    // Writes this device's head file and removes its older head files.
    private fun publishDeviceHead(snapshotUrl: String, config: WebDavConfig, deviceId: String, revision: String) {
        val headsUrl = resolveUrl(snapshotUrl, "sync-heads/")
        ensureCollection(headsUrl, config)
        val json = JSONObject()
        json.put("protocol", 2)
        json.put("deviceId", deviceId)
        json.put("revision", revision)
        json.put("updatedAt", System.currentTimeMillis())
        val bytes = json.toString().toByteArray(StandardCharsets.UTF_8)
        // The file is named <deviceId>@<revision>.json; it is written and size-checked before
        // older files with the same device prefix are deleted, so the device keeps at least one
        // head file on the server throughout.
        val headUrl = resolveUrl(headsUrl, "$deviceId@$revision.json")
        putAndVerify(headUrl, bytes, "application/json; charset=utf-8", config)
        listChildren(headsUrl, config)
            .filter { !it.collection && it.url != headUrl }
            .filter { child ->
                runCatching {
                    URI(child.url).path.substringAfterLast('/').startsWith("$deviceId@")
                }.getOrDefault(false)
            }
            .forEach { deleteRemoteQuietly(it.url, config) }
    }

    // Merges the device heads into the shared sync head and publishes it, retrying up to 3 times.
    private fun writeSyncHead(snapshotUrl: String, config: WebDavConfig) {
        val pending = preferences.pendingHeadPublish()
        val deviceId = preferences.deviceId()
        val revision = pending?.revision
        // The device head file is written before the shared document, and every attempt's base
        // merges device head files, so the new revision is present in each base.
        if (revision != null) {
            publishDeviceHead(snapshotUrl, config, deviceId, revision)
        }
        for (attempt in 0 until 3) {
            val document = readRemoteSyncHeadDocument(snapshotUrl, config, true)
            // A corrupt document contributes nothing; the base is rebuilt from device head files
            // alone.
            val base = if (document.corrupt) {
                mergeRemoteDeviceHeads(null, readRemoteDeviceHeads(snapshotUrl, config))
            } else {
                mergeRemoteDeviceHeads(document.head, readRemoteDeviceHeads(snapshotUrl, config))
            }
            val (merged, payload) = buildMergedSyncHead(
                base,
                if (revision != null) deviceId else null,
                revision,
                System.currentTimeMillis(),
            )
            // A write without an ETag is create-only only when no head exists; an existing or
            // corrupt head without an ETag is replaced through safePut.
            val createOnly = document.head == null && !document.corrupt
            if (document.etag != null || createOnly) {
                val retry = putConditional(
                    syncHeadUrl(snapshotUrl),
                    payload.toByteArray(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8",
                    document.etag,
                    createOnly,
                    config,
                ).use { response ->
                    if (shouldRetryConditionalWrite(response.code)) return@use true
                    check(response.isSuccessful) {
                        "\u53d1\u5e03\u540c\u6b65\u53d8\u5316\u6807\u8bc6\u5931\u8d25 HTTP ${response.code}"
                    }
                    false
                }
                // continue skips the attempt check below, so a third conflict leaves the loop and
                // reaches the final error.
                if (retry) continue
            } else {
                safePut(
                    syncHeadUrl(snapshotUrl),
                    payload.toByteArray(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8",
                    config,
                )
            }
            // The reread merges device head files, and its event id must equal the one just built
            // before the device revisions are compared.
            val written = readRemoteSyncHead(snapshotUrl, config)
            if (written != null && written.eventId == merged.eventId) {
                // Every device summary seen before the write must have survived it.
                var mismatch = revision != null && written.devices?.get(deviceId)?.revision != revision
                base?.devices?.forEach { (key, value) ->
                    if (key != deviceId && written.devices?.get(key)?.revision != value.revision) {
                        mismatch = true
                    }
                }
                if (!mismatch) {
                    // On success the event id is stored so probes ignore this publication, the
                    // pending publication is cleared, and this device's cursor is set to its own
                    // revision.
                    preferences.setRemoteSyncHeadEventId(written.eventId)
                    preferences.setPendingHeadPublish(null)
                    if (revision != null) {
                        preferences.setDeviceCursors(preferences.deviceCursors() + (deviceId to revision))
                    }
                    return
                }
                check(attempt < 2) {
                    "\u540c\u6b65\u53d8\u5316\u6807\u8bc6\u8bbe\u5907\u6458\u8981\u5408\u5e76\u51b2\u7a81\uff0c\u5df2\u91cd\u8bd5 3 \u6b21\u4ecd\u672a\u6210\u529f"
                }
            } else {
                check(attempt < 2) {
                    "\u540c\u6b65\u53d8\u5316\u6807\u8bc6\u5199\u5165\u540e\u6821\u9a8c\u5931\u8d25"
                }
            }
        }
        error("\u540c\u6b65\u53d8\u5316\u6807\u8bc6\u5e76\u53d1\u53d1\u5e03\u51b2\u7a81\uff0c\u5df2\u91cd\u8bd5 3 \u6b21\u4ecd\u672a\u6210\u529f")
    }

    // Deletes change packets older than 90 days, at most 500 per run from the first 50 directories.
    private fun pruneRemotePackets(urls: SyncUrls, config: WebDavConfig) {
        val cutoff = System.currentTimeMillis() - 7776000000L
        var deleted = 0
        for (directory in listChildren(urls.changesDirectory, config).filter { it.collection }.take(50)) {
            if (deleted >= 500) break
            val packets = listChildren(directory.url, config)
                .filter { !it.collection && it.url.endsWith(".json") }
            for (packet in packets) {
                if (deleted >= 500) break
                val name = runCatching { URI(packet.url).path.substringAfterLast('/') }.getOrNull() ?: ""
                // Age comes from the numeric prefix of the file name; a name without one is never
                // deleted, and only successful deletes, including 404, count toward the 500.
                val createdAt = packetCreatedAtFromName(name)
                if (createdAt != null && createdAt < cutoff && deleteRemoteQuietly(packet.url, config)) {
                    deleted++
                }
            }
        }
    }

    /**
     * Publishes a full snapshot against a freshly read manifest, not the one read at the start of
     * the round. It refuses on an auth failure or unknown status, when the manifest points at a
     * missing versioned file, or when the manifest already holds a snapshot at or after this
     * publish time.
     */
    private fun publishSnapshotData(urls: SyncUrls, config: WebDavConfig) {
        val publishedAt = System.currentTimeMillis()
        val manifest = readManifest(urls.snapshot, config)
        val manifestSnapshotUrl = snapshotUrlForManifest(urls.snapshot, manifest)
        val manifestStatus = resourceStatus(manifestSnapshotUrl, config)
        if (manifestStatus == 401 || manifestStatus == 403) {
            throw IllegalStateException("WebDAV 鉴权失败 HTTP $manifestStatus，请检查用户名和应用密码")
        }
        val manifestSnapshotExists = manifestStatus in 200..299
        if (manifestStatus != 404 && !manifestSnapshotExists) {
            throw IllegalStateException("无法确认云端完整快照状态 HTTP $manifestStatus，已停止发布")
        }
        require(!isMissingVersionedSnapshot(manifest, manifestStatus)) {
            "云端同步清单指向的完整快照不存在，已停止发布；请先恢复有效快照或明确重建基线"
        }
        require(!shouldRejectSnapshotPublish(manifest?.snapshotPublishedAt, publishedAt)) {
            "云端已有更新的完整快照，已拒绝用较旧快照覆盖；请先重新拉取云端数据"
        }
        // The export goes to a new versioned file first, then replaces the fixed snapshot URL, and
        // only then is the manifest written, so the manifest never names a file that was not
        // uploaded.
        val bytes = database.exportBytes()
        val snapshotName = createRemoteSnapshotName(publishedAt)
        val snapshotUrl = resolveUrl(urls.snapshot, snapshotName)
        putAndVerify(snapshotUrl, bytes, "application/octet-stream", config)
        safePut(urls.snapshot, bytes, "application/octet-stream", config)
        // The manifest records the byte count and SHA-256 that verifySnapshotIntegrity checks
        // after a later download.
        writeManifest(urls.snapshot, config, publishedAt, snapshotName, bytes.size.toLong(), webDavSha256(bytes))
        // Cleanup failures are only logged; the snapshot is already published.
        runCatching { pruneRemotePackets(urls, config) }
            .onFailure { Log.w("MojiSync", "清理远端对象包失败", it) }
        runCatching { pruneRemoteSnapshots(urls, config, snapshotName) }
            .onFailure { Log.w("MojiSync", "清理远端版本快照失败", it) }
        runCatching { pruneRemoteBackups(urls, config) }
            .onFailure { Log.w("MojiSync", "清理远端快照失败", it) }
    }

    /**
     * Copies the snapshot the manifest points to into the backup directory under a UTC timestamp
     * name. Nothing is archived without a manifest or when that snapshot does not answer 2xx.
     */
    private fun archiveRemoteSnapshot(
        urls: SyncUrls,
        manifest: RemoteManifest?,
        config: WebDavConfig
    ) {
        val snapshot = manifest ?: return
        val remoteUrl = snapshotUrlForManifest(urls.snapshot, snapshot)
        val remoteStatus = resourceStatus(remoteUrl, config)
        if (remoteStatus !in 200..299) return
        ensureCollection(urls.backupDirectory, config)
        val target = resolveUrl(urls.backupDirectory, remoteBackupName(System.currentTimeMillis()))
        if (copyRemote(remoteUrl, target, config)) return
        // Server-side copy failed: download and re-upload, after checking the SQLite header.
        val bytes = getBytes(remoteUrl, config, maxBytes = 536_870_912)
        require(bytes.size > 16 && bytes.copyOfRange(0, 16).decodeToString() == "SQLite format 3\u0000") {
            "云端文件不是有效数据库，已停止创建快照留档"
        }
        put(target, bytes, "application/octet-stream", config)
    }

    /**
     * COPY with Overwrite F never replaces an existing backup; an exception or a non-2xx reply
     * makes the caller fall back to download and upload.
     */
    private fun copyRemote(source: String, target: String, config: WebDavConfig): Boolean {
        return try {
            val request = request(source, config)
                .method("COPY", ByteArray(0).toRequestBody(null))
                .header("Destination", canonicalWebDavUrl(target))
                .header("Overwrite", "F")
                .build()
            execute(request).use { it.isSuccessful }
        } catch (exception: Exception) {
            Log.w("MojiSync", "WebDAV COPY 不可用，改用下载后上传创建快照留档", exception)
            false
        }
    }

    /**
     * Keeps the five newest backups; names start with a yyyyMMdd-HHmmss UTC stamp, so sorting them
     * as text sorts them by time.
     */
    private fun pruneRemoteBackups(urls: SyncUrls, config: WebDavConfig) {
        listChildren(urls.backupDirectory, config)
            .asSequence()
            .filter { !it.collection }
            .mapNotNull { remoteFileName(it.url) }
            .toList()
            .let(::selectRemoteBackupsToDelete)
            .forEach { name ->
                deleteRemoteQuietly(resolveUrl(urls.backupDirectory, name), config)
            }
    }

    /**
     * Lists the collection holding the snapshot, found by resolving ./ against the snapshot URL,
     * and deletes older versioned snapshot files while always keeping activeName.
     */
    private fun pruneRemoteSnapshots(urls: SyncUrls, config: WebDavConfig, activeName: String) {
        val collectionUrl = resolveUrl(urls.snapshot, "./")
        listChildren(collectionUrl, config)
            .asSequence()
            .filter { !it.collection }
            .mapNotNull { remoteFileName(it.url) }
            .toList()
            .let { names -> selectRemoteSnapshotsToDelete(names, activeName) }
            .forEach { name -> deleteRemoteQuietly(resolveUrl(collectionUrl, name), config) }
    }

    /**
     * 404 counts as success, so a file already gone is treated as deleted; failures are logged and
     * return false.
     */
    private fun deleteRemoteQuietly(url: String, config: WebDavConfig): Boolean {
        return try {
            execute(request(url, config).delete().build()).use { response ->
                response.isSuccessful || response.code == 404
            }
        } catch (exception: Exception) {
            Log.w("MojiSync", "删除 WebDAV 变更包失败：${requestPath(request(url, config).build())}", exception)
            false
        }
    }

    /**
     * Without maxBytes the whole body is read. With it, a declared Content-Length above the limit
     * is rejected before reading, and the stream is read until it ends or passes the limit.
     * Example: limit 1024 and a 5000-byte body without a length stop after the read that passes
     * 1024 and fail the final check.
     */
    private fun getBytes(url: String, config: WebDavConfig, maxBytes: Int? = null): ByteArray {
        return execute(request(url, config).get().build()).use { response ->
            if (!response.isSuccessful) throw IllegalStateException("下载失败 HTTP ${response.code}")
            val body = response.body ?: throw IllegalStateException("下载内容为空")
            if (maxBytes == null) return body.bytes()
            if (body.contentLength() >= 0L) {
                require(body.contentLength() <= maxBytes) { "云端增量变更包超过 20 MB 限制" }
            }
            // Read at most one byte past the limit so oversized content is detected.
            body.byteStream().use { stream ->
                val output = ByteArrayOutputStream(minOf(maxBytes, 65_536))
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (output.size() <= maxBytes) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                require(output.size() <= maxBytes) { "云端增量变更包超过 20 MB 限制" }
                return output.toByteArray()
            }
        }
    }

    private fun put(url: String, bytes: ByteArray, contentType: String, config: WebDavConfig) {
        execute(
            request(url, config)
                .put(bytes.toRequestBody(contentType.toMediaType()))
                .build()
        ).use { response ->
            if (!response.isSuccessful) throw IllegalStateException("上传失败 HTTP ${response.code}")
        }
    }

    /**
     * The caller owns and closes the returned response. With an ETag the write carries If-Match;
     * otherwise createOnly sends If-None-Match: *, which fails if the file already exists.
     */
    private fun putConditional(
        url: String,
        bytes: ByteArray,
        contentType: String,
        etag: String?,
        createOnly: Boolean,
        config: WebDavConfig
    ): Response {
        val request = request(url, config)
            .put(bytes.toRequestBody(contentType.toMediaType()))
        when {
            etag != null -> request.header("If-Match", etag)
            createOnly -> request.header("If-None-Match", "*")
        }
        return execute(request.build())
    }

    /**
     * Verification is by size only, read back through PROPFIND.
     */
    private fun putAndVerify(url: String, bytes: ByteArray, contentType: String, config: WebDavConfig) {
        put(url, bytes, contentType, config)
        val size = resourceContentLength(url, config)
        require(size == bytes.size.toLong()) { "WebDAV 上传文件大小校验失败" }
    }

    // Uploads to a temporary file first and moves it over the target.
    private fun safePut(url: String, bytes: ByteArray, contentType: String, config: WebDavConfig) {
        // The temporary name appends .android-<millis>.tmp to the target, so it sits in the same
        // collection.
        val temporaryUrl = "$url.android-${System.currentTimeMillis()}.tmp"
        put(temporaryUrl, bytes, contentType, config)
        // Servers that refuse MOVE with 400, 403, 405, 409 or 501 get a plain PUT to the target
        // and the temporary file is deleted; any other failure deletes the temporary file and
        // throws.
        execute(
            request(temporaryUrl, config)
                .method("MOVE", ByteArray(0).toRequestBody(null))
                .header("Destination", canonicalWebDavUrl(url))
                .header("Overwrite", "T")
                .build()
        ).use { response ->
            if (shouldUsePutFallbackAfterMove(response.code)) {
                put(url, bytes, contentType, config)
                execute(request(temporaryUrl, config).delete().build()).close()
            } else if (!response.isSuccessful) {
                execute(request(temporaryUrl, config).delete().build()).close()
                throw WebDavHttpException("原子替换失败 HTTP ${response.code}")
            }
        }
        // The final size is checked on the target whichever path ran.
        val size = resourceContentLength(url, config)
        require(size == bytes.size.toLong()) { "WebDAV 上传文件大小校验失败" }
    }

    /**
     * Creates the collection with MKCOL when PROPFIND returns 404. 301, 302 and 405 are accepted
     * as outcomes; in WebDAV, 405 is the reply to MKCOL on a resource that already exists.
     */
    private fun ensureCollection(url: String, config: WebDavConfig) {
        val status = resourceStatus(url, config)
        if (status in 200..299) {
            return
        }
        if (status == 401 || status == 403) {
            throw IllegalStateException("WebDAV 鉴权失败 HTTP $status，请检查用户名和应用密码")
        }
        if (status != 404) {
            throw IllegalStateException("检查 WebDAV 目录失败 HTTP $status")
        }
        execute(request(url, config).method("MKCOL", null).build()).use { response ->
            if (!response.isSuccessful && response.code !in listOf(301, 302, 405)) {
                throw IllegalStateException("创建 WebDAV 目录失败 HTTP ${response.code}")
            }
        }
    }


    /**
     * Skips all requests once the collections were created for the same base URL, username and
     * device id; changing any of the three gives a new key and checks the collections again.
     */
    private fun prepareCollections(urls: SyncUrls, config: WebDavConfig) {
        val key = buildString {
            append(config.baseUrl.trim().trimEnd())
            append('\n')
            append(config.username.trim())
            append('\n')
            append(preferences.deviceId())
        }
        if (preferences.webDavStructureReady(key)) return
        ensureCollection(urls.rootDirectory, config)
        ensureCollection(urls.changesDirectory, config)
        ensureCollection(urls.deviceDirectory, config)
        preferences.setWebDavStructureReady(key)
    }

    /**
     * Lists a collection with a Depth 1 PROPFIND, following Link pagination for at most 20 pages
     * and 10,000 entries. Each page URL may be visited once; 404 or 410 on the first page means an
     * empty listing but is an error later in the paging. The collection itself and duplicate hrefs
     * are left out.
     */
    private fun listChildren(url: String, config: WebDavConfig): List<DavChild> {
        val children = mutableListOf<DavChild>()
        var seen = mutableSetOf<String>()
        var visited = mutableSetOf<String>()
        var next: String? = url
        repeat(MaxDirectoryPages) { pageIndex ->
            val pageUrl = requireNotNull(next)
            require(visited.add(pageUrl)) { "" }
            val body = """<?xml version="1.0" encoding="utf-8"?><propfind xmlns="DAV:"><prop><resourcetype/><getcontentlength/><getlastmodified/></prop></propfind>"""
            execute(
                request(pageUrl, config).method("PROPFIND", body.toRequestBody(MediaTypeXml.toMediaType())).header("Depth", "1").build()
            ).use { response ->
                if (response.code == 404 || response.code == 410) {
                    require(pageIndex == 0) { "WebDAV 目录分页在读取中途返回 HTTP " + response.code + "" }
                    return children
                }
                if (!response.isSuccessful) error(response.code)
                val documentBytes = response.body?.bytes() ?: error("")
                require(documentBytes.size <= MaxMetadataBytes) { "" }
                val xmlText = String(documentBytes, Charsets.UTF_8)
                require(!Regex("<!DOCTYPE|<!ENTITY", RegexOption.IGNORE_CASE).containsMatchIn(xmlText)) {
                    ""
                }
                val factory = DocumentBuilderFactory.newInstance().apply {
                    isNamespaceAware = true
                    setFeatureIfSupported("http://apache.org/xml/features/disallow-doctype-decl", true)
                    setFeatureIfSupported("http://xml.org/sax/features/external-general-entities", false)
                    setFeatureIfSupported("http://xml.org/sax/features/external-parameter-entities", false)
                    setFeatureIfSupported("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                    runCatching { isXIncludeAware = false }
                    isExpandEntityReferences = false
                }
                val elements = factory.newDocumentBuilder().parse(documentBytes.inputStream()).getElementsByTagNameNS("*", "response")
                for (index in 0 until elements.length) {
                    val response = elements.item(index) as? Element ?: continue
                    val href = response.getElementsByTagNameNS("*", "href").item(0)?.textContent ?: continue
                    val resolved = resolveUrl(pageUrl, href)
                    if (resolved.trimEnd(*charArrayOf()) == pageUrl.trimEnd(*charArrayOf()) || !seen.add(resolved.trimEnd(*charArrayOf()))) continue
                    val directory = response.getElementsByTagNameNS("*", "collection").length > 0
                    // getlastmodified is parsed as an RFC 1123 date; an unparsable value leaves
                    // lastModified null.
                    val modified = response.getElementsByTagNameNS("*", "getlastmodified")
                        .item(0)?.textContent?.trim()
                        ?.let { raw ->
                            runCatching { ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }.getOrNull()
                        }
                    children += DavChild(resolved, directory, modified)
                    require(children.size <= MaxDavChildren) { "" }
                }
                // nextLink returns the next page only after checking that it stays under the
                // original directory on the same scheme, host and port.
                next = nextLink(response.headers("Link"), pageUrl, url)
            }
            if (next == null) return children
        }
        throw IllegalArgumentException("")
    }

    /**
     * Every request carries HTTP Basic credentials built from the configured username and password
     * plus a fixed User-Agent; the URL is canonicalized through OkHttp.
     */
    private fun request(url: String, config: WebDavConfig): Request.Builder {
        val credential = Base64.encodeToString(
            "${config.username}:${config.password}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP
        )
        return Request.Builder()
            .url(canonicalWebDavUrl(url))
            .header("Authorization", "Basic $credential")
            .header("User-Agent", "Moji-Android/0.1")
    }

    /**
     * Up to 4 attempts. Only GET, HEAD, PROPFIND and PUT are retried, on statuses 408, 425, 429,
     * 500, 502, 503 and 504 and on IOExceptions; other methods and statuses return the first
     * response to the caller. Waits come from retryDelayMillis, so plain failures wait 600, 1,500
     * and 3,000 ms, and the calling thread sleeps meanwhile.
     */
    private fun execute(request: Request): Response {
        val shouldRetry = request.method.uppercase() in retryableMethods
        var lastFailure: IOException? = null
        repeat(UploadAttempts) { attempt ->
            try {
                val response = client.newCall(request).execute()
                if (!shouldRetry || response.code !in transientStatusCodes) return response
                // On the final attempt a transient status becomes an exception carrying method,
                // path, status, Retry-After and up to 100 characters of body; 429 and 503 raise
                // WebDavRateLimitException, which starts the sync cooldown, and others raise
                // WebDavHttpException.
                if (attempt == UploadAttempts - 1) {
                    val status = response.code
                    val retryAfter = response.header("Retry-After")
                    val bodySummary = response.body?.string()
                        ?.replace(Regex(""), " ")
                        ?.trim()
                        ?.take(100)
                    response.close()
                    val message = buildList {
                        add("" + request.method)
                        add("" + requestPath(request))
                        add("" + status)
                        if (!retryAfter.isNullOrBlank()) add("Retry-After=$retryAfter")
                        if (!bodySummary.isNullOrBlank()) add("" + bodySummary)
                    }.joinToString("")
                    throw if (status == 429 || status == 503) WebDavRateLimitException(message) else WebDavHttpException(message)
                } else {
                    val delayMs = retryDelayMillis(response, attempt)
                    Log.w("", "" + request.method + " " + requestPath(request) + "" + response.code + "" + delayMs + "")
                    response.close()
                    Thread.sleep(delayMs)
                }
            } catch (error: IOException) {
                // Failures that already carry the server's diagnosis are not retried.
                if (error is WebDavRateLimitException) {
                    throw error
                }
                if (error is WebDavHttpException || error is WebDavSecurityException) {
                    throw error
                }
                // Non-retryable requests, and the last attempt, wrap the IOException with the
                // method and path.
                if (!shouldRetry || attempt == UploadAttempts - 1) throw IOException(
                    "" + request.method + "" + requestPath(request) + "" + (error.message ?: error::class.simpleName),
                    error,
                )
                lastFailure = error
                val delayMs = retryDelayMillis(null, attempt)
                Log.w("", "" + request.method + " " + requestPath(request) + "" + delayMs + "", error)
                Thread.sleep(delayMs)
            }
        }
        throw lastFailure ?: IOException("")
    }

    private fun requestPath(request: Request): String =
        request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()

    /**
     * A numeric Retry-After in seconds wins, clamped to 1 to 10 seconds; without it 429 and 503
     * wait 2 seconds and everything else follows RetryDelaysMs by attempt. Example: Retry-After
     * 120 gives 10,000 ms.
     */
    private fun retryDelayMillis(response: Response?, attempt: Int): Long {
        val retryAfterMillis = response?.header("Retry-After")?.toLongOrNull()?.times(1_000L)
        if (retryAfterMillis != null) return retryAfterMillis.coerceIn(1_000L, 10_000L)
        if (response?.code == 429 || response?.code == 503) return 2_000L
        return RetryDelaysMs[attempt]
    }

    private companion object {
        const val MISSING_SYNC_HEAD_EVENT_ID = "__missing__"
        const val maxRequestRetries = 3
        /**
         * The mutex lives in the companion object, so every WebDavSync instance in the process
         * shares it and only one of the calls that take it runs at a time.
         */
        val syncMutex = Mutex()
        val transientStatusCodes = setOf(408, 425, 429, 500, 502, 503, 504)
        val retryableMethods = setOf("GET", "HEAD", "PROPFIND", "PUT")
        private const val MediaTypeXml = "application/xml; charset=utf-8"
        private const val MaxMetadataBytes = 2L * 1024L * 1024L
        private const val MaxDirectoryPages = 20
        private const val MaxDavChildren = 10_000
        private const val UploadAttempts = 4
        private val RetryDelaysMs = listOf(600L, 1_500L, 3_000L, 5_000L)
        /**
         * Asset limits: 8 MiB per image, verification once per 24 hours in pages of 32 and up to
         * 128 per run, a 10-minute upload budget, and 64 downloads per call.
         */
        const val maxAssetBytes = 8L * 1024L * 1024L
        const val assetVerificationIntervalMs = 24L * 60L * 60L * 1000L
        const val assetVerificationPageSize = 32
        const val assetVerificationMaxPerRun = 128
        const val assetSyncBudgetMs = 10L * 60L * 1000L
        const val assetDownloadLimitPerSync = 64
        val assetPattern = Regex("^moji-asset://asset/([a-f0-9]{64})\\.([a-z0-9]+)$")
    }
}

const val ASSET_UPLOAD_BUDGET_MS = 600_000L
const val ASSET_VERIFICATION_INTERVAL_MS = 86_400_000L
const val ASSET_VERIFICATION_PAGE_SIZE = 32
/**
 * 90 days, the same span as the retention cutoff written by writeManifest and the age limit in
 * pruneRemotePackets.
 */
const val CHANGE_PACKET_RETENTION_MS = 7_776_000_000L
const val DIRECTORY_INVENTORY_INTERVAL_MS = 900_000L
const val MAX_ASSETS_PER_SYNC = 64
const val MAX_ASSET_VERIFICATIONS_PER_SYNC = 128
/**
 * 3,650 days; validModifiedAt and parseRemoteManifest accept times at most this far ahead of the
 * device clock.
 */
private const val MAX_FUTURE_SKEW_MS = 315_360_000_000L
const val MAX_LIST_ENTRIES = 10_000
const val MAX_LIST_PAGES = 20
/**
 * A packet with this many recorded failures is quarantined and no longer downloaded automatically.
 */
const val MAX_PACKET_FAILURES = 5
const val MAX_REMOTE_ASSET_BYTES = 8_388_608
/**
 * 20 MiB; createPacketWithinLimit builds no larger packet and downloadPackets reads no larger one.
 */
const val MAX_SYNC_PACKET_BYTES = 20_971_520
const val MAX_SYNC_PACKET_CHANGES = 500
const val MAX_SYNC_SNAPSHOT_BYTES = 536_870_912
const val REMOTE_SNAPSHOT_INTERVAL_MS = 86_400_000L
/**
 * Five backups are kept, and for versioned snapshots the active file plus four older ones.
 */
const val REMOTE_SNAPSHOT_LIMIT = 5
const val REMOTE_SYNC_HEAD_PROBE_INTERVAL_MS = 300_000L
const val SYNC_RATE_LIMIT_COOLDOWN_MS = 1_800_000L
const val UPLOADED_CHANGE_RETENTION_MS = 2_592_000_000L

/**
 * Types a change may carry; validateChange rejects any other entityType.
 */
val SYNC_ENTITY_TYPES: Set<String> = setOf("asset", "category", "tag", "clip", "note", "quickNote", "annotation")
/**
 * Device ids are 16 to 64 hex digits or dashes, case-insensitive; version-vector keys must match
 * it as well.
 */
internal val SYNC_DEVICE_ID_RE = Regex("^[a-f0-9-]{16,64}$", RegexOption.IGNORE_CASE)
/**
 * Matches names from createRemoteSnapshotName: decimal publish time, a dash, eight hex characters
 * and .sqlite.
 */
internal val REMOTE_SNAPSHOT_NAME_PATTERN = Regex("^[0-9]+-[a-f0-9]{8}\\.sqlite$", RegexOption.IGNORE_CASE)
/**
 * Matches names from remoteBackupName: UTC date and time, a dash, six hex characters from a UUID
 * and .sqlite.
 */
private val REMOTE_BACKUP_NAME_PATTERN = Regex(
    "^[0-9]{8}-[0-9]{6}-[a-f0-9]{6}\\.sqlite$",
    RegexOption.IGNORE_CASE,
)
private val INTERNAL_SYNC_ID_PATTERNS = listOf(Regex(""), Regex(""), Regex(""))
/**
 * Local-only columns left out of synced payloads and ignored when payloads are compared.
 */
private val SYNC_PAYLOAD_EXCLUDED_COLUMNS = setOf("notebook", "status")
/**
 * Fields turned into JSON booleans before payloads are compared.
 */
private val SYNC_BOOLEAN_FIELDS = setOf("starred", "pinned")
/**
 * Allowed MIME types per asset extension; an extension not listed allows no MIME type, so its
 * assets fail validation.
 */
internal val SYNC_ASSET_MIME_BY_EXT = mapOf(
    "jpg" to setOf("image/jpeg"),
    "png" to setOf("image/png"),
    "gif" to setOf("image/gif"),
    "webp" to setOf("image/webp"),
    "bmp" to setOf("image/bmp"),
    "ico" to setOf("image/x-icon", "image/vnd.microsoft.icon"),
    "avif" to setOf("image/avif"),
)

/**
 * A vector needs 1 to 50 keys, every key a device id with a positive value, and an entry for the
 * packet's own device. Example: a single key for the sending device with value 3 passes; adding a
 * key with value 0 fails.
 */
fun validVersionVector(value: JSONObject, packetDeviceId: String): Boolean {
    val keys = value.keys().asSequence().toList()
    return keys.size in 1..50 &&
        keys.all { SYNC_DEVICE_ID_RE.matches(it) && value.optInt(it, 0) in 1..Int.MAX_VALUE } &&
        value.optInt(packetDeviceId, 0) in 1..Int.MAX_VALUE
}

/**
 * MIME types are compared without parameters, trimmed and lowercased, extensions trimmed and
 * lowercased, and sizes exactly. Example: "image/PNG; q=1" and "image/png" agree.
 */
fun assetMetadataConflicts(
    existingMime: String,
    existingExt: String,
    existingSize: Long,
    incomingMime: String,
    incomingExt: String,
    incomingSize: Long,
): Boolean {
    fun canonicalMime(value: String): String = value.substringBefore(';').trim().lowercase(Locale.ROOT)
    return canonicalMime(existingMime) != canonicalMime(incomingMime) ||
        existingExt.trim().lowercase(Locale.ROOT) != incomingExt.trim().lowercase(Locale.ROOT) ||
        existingSize != incomingSize
}

/**
 * Walks the whole cause chain, so a rate limit wrapped by runStep or a step's catch still counts.
 */
internal fun Throwable.causedByRateLimit(): Boolean =
    generateSequence(this) { it.cause }.any { it is WebDavRateLimitException }

/**
 * Refuses publication when the remote snapshot is as new as or newer than the candidate. Example:
 * remote 1,000 and candidate 1,000 is refused, candidate 1,001 passes, and a missing or
 * non-positive remote time never blocks.
 */
fun shouldRejectSnapshotPublish(remotePublishedAt: Long?, candidatePublishedAt: Long): Boolean =
    remotePublishedAt != null && remotePublishedAt > 0 && candidatePublishedAt <= remotePublishedAt

/**
 * A restore needs an existing snapshot and either an uninitialized device or a last sync older
 * than the manifest's packet retention cutoff, when packets it missed may already be pruned.
 */
fun shouldRestoreRemoteSnapshot(
    snapshotStatus: Int,
    syncInitialized: Boolean,
    lastSyncAt: Long,
    manifest: RemoteManifest?,
): Boolean = snapshotStatus in 200..299 &&
    (!syncInitialized || (manifest != null && lastSyncAt > 0 && lastSyncAt < manifest.packetRetentionCutoff))

/**
 * Due when the server has no snapshot, no manifest exists, or at least 24 hours
 * (REMOTE_SNAPSHOT_INTERVAL_MS) passed since the manifest's publication.
 */
fun isSnapshotPublishDue(snapshotStatus: Int, manifest: RemoteManifest?, now: Long): Boolean =
    snapshotStatus == 404 || manifest == null || now - manifest.snapshotPublishedAt >= REMOTE_SNAPSHOT_INTERVAL_MS

/**
 * True only when the manifest names a versioned file and that file returns 404; a 404 without a
 * named file is not this case.
 */
fun isMissingVersionedSnapshot(manifest: RemoteManifest?, snapshotStatus: Int): Boolean =
    manifest?.snapshotName != null && snapshotStatus == 404

/**
 * Reads the leading decimal number of a packet file name. Example: "1234-abc.json" gives 1234, and
 * a name without a leading number gives null.
 */
fun packetCreatedAtFromName(name: String): Long? =
    Regex("^([0-9]+)-").find(name)?.groupValues?.get(1)?.toLongOrNull()

/**
 * Keeps the first limit names in descending text order; names not matching the backup pattern are
 * never selected.
 */
fun selectRemoteBackupsToDelete(names: List<String>, limit: Int = REMOTE_SNAPSHOT_LIMIT): List<String> =
    names
        .filter { REMOTE_BACKUP_NAME_PATTERN.matches(it) }
        .sortedDescending()
        .drop(limit)

/**
 * The active name is always kept and counts toward the limit, so limit - 1 other versioned names
 * survive. Example: limit 5, the active name starting 600 and others starting 100 to 500 keep 500
 * down to 200 and delete 100. Order is textual, which follows time while the numeric prefixes have
 * equal length.
 */
fun selectRemoteSnapshotsToDelete(
    names: List<String>,
    activeName: String,
    limit: Int = REMOTE_SNAPSHOT_LIMIT,
): List<String> {
    val versioned = names
        .filter { REMOTE_SNAPSHOT_NAME_PATTERN.matches(it) }
        .toMutableList()
        .apply { if (activeName !in this) add(activeName) }
        .sortedDescending()
    return versioned
        .filterNot { it == activeName }
        .drop((limit.coerceAtLeast(1) - 1).coerceAtLeast(0))
}

/**
 * The timestamp is formatted in UTC so names sort the same whatever the device's time zone.
 */
fun remoteBackupName(timestamp: Long, suffix: String = java.util.UUID.randomUUID().toString().substring(0, 6)): String {
    val formatter = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    return "${formatter.format(Date(timestamp))}-${suffix}.sqlite"
}

/**
 * Returns the last path segment, or null when the URL cannot be parsed or ends with a slash, which
 * leaves an empty segment.
 */
internal fun remoteFileName(url: String): String? =
    runCatching { java.net.URI(url).path.substringAfterLast('/') }
        .getOrNull()
        ?.takeIf { it.isNotBlank() && it != "/" }

/**
 * Accepts only http or https URLs with a non-blank host and no user info in the authority;
 * credentials reach the server only through the configured username and password.
 */
fun validateWebDavBaseUrl(value: String) {
    val parsed = value.trim().toHttpUrlOrNull() ?: throw IllegalArgumentException("")
    require(parsed.scheme.lowercase(java.util.Locale.ROOT).let { it == "http" || it == "https" }) { "WebDAV 地址必须使用 HTTP 或 HTTPS" }
    require(parsed.host.trim(*charArrayOf()).lowercase(java.util.Locale.ROOT).isNotBlank()) { "" }
    val authority = parsed.toString().substringAfter("://").substringBefore("/")
    require('@' !in authority) { "" }
    require(parsed.username.isEmpty() && parsed.password.isEmpty()) { "" }
}

/**
 * One below MAX_PACKET_FAILURES, that is 4, so a manually retried packet gets exactly one more
 * attempt before quarantine.
 */
fun packetFailureCountAfterManualRetry(): Int =
    (MAX_PACKET_FAILURES - 1).coerceAtLeast(0)

/**
 * Produces the failure text stored and shown for packets: the listed patterns are removed, a
 * further replacement applied, and the result trimmed, limited to 240 characters, and replaced by
 * a default message when blank.
 */
fun formatPacketFailure(message: String): String {
    // 错误信息可能附带内部同步标识，持久化前先逐一脱敏。
    var sanitized = message
    for (pattern in INTERNAL_SYNC_ID_PATTERNS) {
        sanitized = pattern.replace(sanitized, "")
    }
    return Regex("").replace(sanitized, " ")
        .trim(*charArrayOf())
        .take(240)
        .ifBlank { "同步数据包无法应用" }
}

/**
 * Cancellation, and a security exception anywhere in the chain, abort the round. Rate limits,
 * other HTTP errors and IOExceptions are retried without counting, except an HTTP 401 or 403 read
 * from the message, which aborts. Anything else, such as validation or parse errors, counts toward
 * quarantine.
 */
internal fun classifyPacketFailure(error: Throwable): PacketFailureDisposition {
    if (error is CancellationException) return PacketFailureDisposition.ABORT
    if (generateSequence(error) { it.cause }.any { it is WebDavSecurityException }) {
        return PacketFailureDisposition.ABORT
    }
    if (error is WebDavRateLimitException) return PacketFailureDisposition.RETRY
    if (error is WebDavHttpException) {
        val status = Regex("").find(error.message.orEmpty())?.groupValues?.getOrNull(1)?.toIntOrNull()
        return if (status == 401 || status == 403) PacketFailureDisposition.ABORT else PacketFailureDisposition.RETRY
    }
    if (error is IOException) return PacketFailureDisposition.RETRY
    return PacketFailureDisposition.COUNT
}

/**
 * Statuses after which safePut stops relying on MOVE and writes the target directly.
 */
fun shouldUsePutFallbackAfterMove(statusCode: Int): Boolean =
    statusCode in setOf(400, 403, 405, 409, 501)

/**
 * A security exception's own message wins; otherwise an HTTP status found in the message picks the
 * 401, 403 or 429/503 text, and any other failure shows its message or class name.
 */
fun connectionTestFailureMessage(error: Throwable): String {
    generateSequence(error as Throwable?) { it.cause }
        .filterIsInstance<WebDavSecurityException>()
        .firstOrNull()
        ?.let { return it.message ?: "" }
    val message = error.message?.trim().orEmpty().ifBlank { error::class.simpleName.orEmpty() }
    val status = Regex("", RegexOption.IGNORE_CASE).find(message)?.groupValues?.getOrNull(1)?.toIntOrNull()
    return when (status) {
        401 -> "WebDAV 鉴权失败（HTTP 401）：请检查用户名和应用密码"
        403 -> "WebDAV 访问被拒绝（HTTP 403）：服务器不允许墨集同步所需的读取或写入操作"
        429, 503 -> {
            val hint = "WebDAV 服务暂时限流（HTTP ${status}）：请稍后重试"
            hint
        }
        else -> "" + message
    }
}

/**
 * Parses and re-serializes through OkHttp's HttpUrl, which normalizes and encodes the URL;
 * unparsable input throws IllegalArgumentException.
 */
fun canonicalWebDavUrl(value: String): String =
    value.trim().toHttpUrlOrNull()
        ?.toString()
        ?: throw IllegalArgumentException("")

/**
 * Standard relative resolution, so the base's trailing slash matters. Example: base path
 * /dav/moji/ with assets/ gives /dav/moji/assets/, while base path /dav/moji gives /dav/assets/.
 */
fun resolveUrl(base: String, value: String): String {
    val parsed = base.trim().toHttpUrlOrNull() ?: throw IllegalArgumentException("")
    return parsed.resolve(value)?.toString() ?: throw IllegalArgumentException("")
}

/**
 * Takes the first matching link and accepts it only when it resolves to the same scheme, host and
 * effective port as the listed directory, does not drop from https, stays within the directory's
 * path and carries no user info; a failed check throws instead of returning null.
 */
fun nextLink(headers: List<String>, currentUrl: String, directoryUrl: String): String? {
    for (header in headers) {
        for (part in header.split(",")) {
            val value = Regex("", RegexOption.IGNORE_CASE)
                .find(part.trim())
                ?.groupValues
                ?.get(1)
                ?: continue
            val canonicalBase = canonicalWebDavUrl(currentUrl)
            val originDir = canonicalWebDavUrl(directoryUrl)
            // 当前页地址也必须能解析为 URI。
            java.net.URI(canonicalBase)
            val originDirUri = java.net.URI(originDir)
            val resolved = java.net.URI(resolveUrl(canonicalBase, value))
            require(resolved.host?.equals(originDirUri.host, ignoreCase = true) == true) { "" }
            val resolvedPort = nextLinkEffectivePort(resolved)
            val directoryPort = nextLinkEffectivePort(originDirUri)
            require(
                resolved.scheme.equals(originDirUri.scheme, ignoreCase = true) &&
                    resolvedPort == directoryPort,
            ) { "" }
            require(!originDirUri.scheme.equals("https", ignoreCase = true) || resolved.scheme.equals("https", ignoreCase = true)) {
                "WebDAV 分页地址尝试降级到非 HTTPS，已停止读取目录"
            }
            require(isDavPathWithinDirectory(resolved.path.orEmpty(), originDirUri.path.orEmpty())) { "" }
            require(resolved.userInfo == null && resolved.rawUserInfo == null) { "" }
            return resolved.toString()
        }
    }
    return null
}

/**
 * Missing ports become 443 for https and 80 otherwise, so an explicit default port compares equal
 * to an omitted one.
 */
private fun nextLinkEffectivePort(uri: java.net.URI): Int =
    when {
        uri.port >= 0 -> uri.port
        uri.scheme.equals("https", ignoreCase = true) -> 443
        else -> 80
    }

/**
 * Plus signs are removed before URLDecoder runs, so they never turn into spaces; malformed percent
 * escapes raise IllegalArgumentException.
 */
private fun decodeDavSegment(value: String): String =
    try {
        java.net.URLDecoder.decode(value.replace("+", ""), StandardCharsets.UTF_8.name())
    } catch (error: IllegalArgumentException) {
        throw IllegalArgumentException("WebDAV path contains invalid percent encoding", error)
    }

/**
 * Rejects backslashes, drops empty pieces and percent-decodes each segment, refusing "." and ".."
 * and segments that decode to a slash or backslash.
 */
private fun normalizeDavPath(path: String): List<String> {
    require(!path.contains('\\')) { "WebDAV path contains a backslash" }
    return path.split(*charArrayOf()).mapNotNull { raw ->
        if (raw.isEmpty()) return@mapNotNull null
        val segment = decodeDavSegment(raw)
        require(segment != "." && segment != ".." && '/' !in segment && '\\' !in segment) { "WebDAV path contains a traversal segment" }
        segment
    }
}

/**
 * Compares decoded segments, so the target must begin with every directory segment. Example:
 * /dav/moji/changes/ is within /dav/moji/, while /dav/mojix/ is not.
 */
fun isDavPathWithinDirectory(targetPath: String, directoryPath: String): Boolean {
    val target = normalizeDavPath(targetPath)
    val directory = normalizeDavPath(directoryPath)
    return target.size >= directory.size && directory.indices.all { target[it] == directory[it] }
}

/**
 * Folds non-device keys into this device's entry: keys with values of 0 or less are dropped,
 * device-id keys keep their highest value, and the values of all other keys are added to
 * deviceId's count. Returns null when no such key exists, so clean vectors stay unchanged.
 * Example: {legacy: 3, D: 2} with deviceId D becomes {D: 5}.
 */
fun normalizeVersionVector(raw: String, deviceId: String): JSONObject? {
    if (!SYNC_DEVICE_ID_RE.matches(deviceId)) return null
    val source = try {
        JSONObject(raw)
    } catch (_: Throwable) {
        return null
    }
    val result = JSONObject()
    var hasPublisher = false
    var carriedDuplicates = 0
    for (key in source.keys()) {
        val value = source.optInt(key, 0)
        if (value <= 0) continue
        if (SYNC_DEVICE_ID_RE.matches(key)) {
            result.put(key, maxOf(result.optInt(key, 0), value))
        } else {
            hasPublisher = true
            carriedDuplicates += value
        }
    }
    if (!hasPublisher) return null
    result.put(deviceId, result.optInt(deviceId, 0) + carriedDuplicates)
    return result
}

/**
 * Strips .json and takes the id after the leading timestamp. Example: 1234-<id>.json gives <id>
 * when the id is 16 to 160 hex or dash characters; other names give null.
 */
internal fun packetNameFromUrl(url: String): String? =
    runCatching { java.net.URI(url).path.substringAfterLast('/') }
        .getOrNull()
        ?.removeSuffix(".json")
        ?.let { Regex("^[0-9]+-([a-f0-9-]{16,160})$", RegexOption.IGNORE_CASE).matchEntire(it)?.groupValues?.get(1)?.takeIf(String::isNotBlank) }

/**
 * A parser that does not know a feature throws on setFeature; that is ignored so the remaining
 * settings still apply.
 */
internal fun DocumentBuilderFactory.setFeatureIfSupported(name: String, value: Boolean) {
    runCatching { setFeature(name, value) }
}

/**
 * Builds one packet from the oldest pending changes: at most 500 changes, each payload at most 10
 * MiB, and the encoded packet at most 20 MiB. A binary search finds the longest prefix that fits,
 * reusing createdAt and suffix so the packet id depends only on the chosen range.
 */
internal fun createPacketWithinLimit(
    deviceId: String,
    pending: List<SyncChange>,
    createdAt: Long = System.currentTimeMillis(),
    suffix: String = UUID.randomUUID().toString(),
    deviceName: String = "",
): EncodedSyncPacket {
    require(pending.isNotEmpty()) { "没有可上传的同步变更" }
    val candidates = pending.take(MAX_SYNC_PACKET_CHANGES)
    for (change in candidates) {
        val payloadSize = change.payload?.toByteArray(StandardCharsets.UTF_8)?.size ?: 0
        require(payloadSize <= 10_485_760) { "" + change.entityType + "/" + change.entityId + "" }
    }

    fun encode(count: Int): EncodedSyncPacket {
        val changes = candidates.take(count)
        // The id joins device id, first and last seq and the random suffix, which keeps ids
        // distinct across devices and repeated uploads.
        val packetId = deviceId + "-" + changes.first().seq + "-" + changes.last().seq + "-" + suffix
        val json = JSONObject()
        json.put("protocol", 2)
        json.put("packetId", packetId)
        json.put("deviceId", deviceId)
        normalizeDeviceName(deviceName).takeIf { it.isNotEmpty() }?.let { json.put("deviceName", it) }
        json.put("createdAt", createdAt)
        json.put("fromSeq", changes.first().seq)
        json.put("toSeq", changes.last().seq)
        val array = JSONArray()
        for (change in changes) array.put(change.toJson())
        json.put("changes", array)
        return EncodedSyncPacket(packetId, createdAt, changes.last().seq, json.toString().toByteArray(StandardCharsets.UTF_8))
    }

    // 二分查找在大小上限内能容纳的最多变更数。
    var low = 1
    var high = candidates.size
    var best: EncodedSyncPacket? = null
    // Example: 500 candidates of which only the first 300 fit probe 250 (fits), 375, 312, 281 and
    // so on until low passes high, leaving best at 300 after 9 encodings. If even one change is
    // too large, best stays null and the check throws.
    while (low <= high) {
        val mid = (low + high) ushr 1
        val packet = encode(mid)
        if (packet.bytes.size <= MAX_SYNC_PACKET_BYTES) {
            low = mid + 1
            best = packet
        } else {
            high = mid - 1
        }
    }
    return checkNotNull(best) { "单条同步变更无法装入 20 MB 变更包" }
}

/**
 * Reads a journal row; payload is null when the column is NULL, and an unparsable vector becomes
 * an empty map.
 */
internal fun Cursor.toSyncChange(): SyncChange =
    SyncChange(
        getLong(getColumnIndexOrThrow("seq")),
        getString(getColumnIndexOrThrow("entityType")),
        getString(getColumnIndexOrThrow("entityId")),
        getString(getColumnIndexOrThrow("operation")),
        getColumnIndex("payload").takeIf { !isNull(it) }?.let(::getString),
        getLong(getColumnIndexOrThrow("modifiedAt")),
        getString(getColumnIndexOrThrow("deviceId")),
        getString(getColumnIndexOrThrow("versionVector")).toVersionVector(),
    )

/**
 * Parses a change from a packet; entityType, entityId, operation and sourceDevice must be
 * non-blank, modifiedAt must be present, and versionVector must be an object.
 */
internal fun JSONObject.toSyncState(): SyncState =
    SyncState(
        entityType = requiredString("entityType"),
        entityId = requiredString("entityId"),
        operation = requiredString("operation"),
        payload = nullableString("payload"),
        modifiedAt = getLong("modifiedAt"),
        sourceDevice = requiredString("sourceDevice"),
        versionVector = checkNotNull(optJSONObject("versionVector")?.toVersionVector()) { "versionVector 为空" },
    )

/**
 * sync_object_state keeps only a content hash, so for an upsert with no stored payload the current
 * row is rebuilt from its source table by sourcePayload; a missing source row then gives a null
 * payload.
 */
internal fun readState(database: SQLiteDatabase, entityType: String, entityId: String): SyncState? =
    database.query("sync_object_state", null, "entityType = ? AND entityId = ?", arrayOf(entityType, entityId), null, null, null, "1").use { cursor ->
        if (!cursor.moveToFirst()) return@use null
        val operation = cursor.getString(cursor.getColumnIndexOrThrow("operation"))
        var payload = cursor.getColumnIndex("payload").takeIf { !cursor.isNull(it) }?.let(cursor::getString)
        val contentHash = cursor.getColumnIndex("contentHash").takeIf { !cursor.isNull(it) }?.let(cursor::getString)
        if (payload == null && operation == "upsert") payload = sourcePayload(database, entityType, entityId)
        SyncState(entityType, entityId, operation, payload, cursor.getLong(cursor.getColumnIndexOrThrow("modifiedAt")), cursor.getString(cursor.getColumnIndexOrThrow("sourceDevice")), cursor.getString(cursor.getColumnIndexOrThrow("versionVector")).toVersionVector(), contentHash)
    }

/**
 * The entity type is not used; only the excluded local columns are dropped.
 */
fun isSyncPayloadColumnIncluded(entityType: String, column: String): Boolean =
    column !in SYNC_PAYLOAD_EXCLUDED_COLUMNS

/**
 * An upsert is skipped only when the previous state was also an upsert with the same content hash.
 */
fun shouldSkipSyncUpsert(previousOperation: String?, previousHash: String?, contentHash: String): Boolean =
    previousOperation == "upsert" && previousHash == contentHash

/**
 * Parses tags stored as JSON array text. Non-string items, blank items and items longer than
 * maxTagLength are dropped, the rest trimmed and capped at maxTags; invalid JSON and non-string
 * values give an empty list. Example: text [" a ", 3, ""] becomes [a].
 */
fun normalizeSyncTags(
    value: Any?,
    maxTags: Int = 500,
    maxTagLength: Int = 100,
): List<String> =
    when (value) {
        is String ->
            value.trim()
                .takeIf { it.isNotEmpty() }
                ?.let { raw ->
                    runCatching {
                        val source = org.json.JSONArray(raw)
                        (0 until source.length())
                            .map { source.opt(it) }
                            .filterIsInstance<String>()
                            .map(String::trim)
                            .filter { it.isNotEmpty() && it.length <= maxTagLength }
                            .take(maxTags)
                    }.getOrNull()
                }
                .orEmpty()
        else -> emptyList()
    }

// JSONArray 形式的标签必须逐项合法，否则返回 null；其他非字符串类型同样返回 null。
fun normalizeIncomingSyncTags(
    value: Any?,
    maxTags: Int = 500,
    maxTagLength: Int = 100,
): List<String>? =
    when (value) {
        is org.json.JSONArray ->
            value.validSyncTags(maxTags, maxTagLength)
                .takeIf { it }
                ?.let { (0 until value.length()).map { index -> value.getString(index) } }
        is String, null -> normalizeSyncTags(value, maxTags, maxTagLength)
        else -> null
    }

// 只接受原样的字符串标签，不使用 JSONArray.getString 的宽松转换。
fun org.json.JSONArray?.validSyncTags(maxTags: Int = 500, maxTagLength: Int = 100): Boolean {
    if (this == null) return false
    if (length() > maxTags) return false
    for (index in 0 until length()) {
        val tag = opt(index) as? String ?: return false
        // Tags with surrounding spaces are rejected rather than trimmed, so " a" makes the whole
        // array invalid.
        if (tag.isBlank() || tag != tag.trim() || tag.length > maxTagLength) return false
    }
    return true
}

/**
 * Compares payloads after canonicalization, so tags, local-only columns, key order and boolean
 * encoding are not differences.
 */
fun syncPayloadsEquivalent(left: JSONObject, right: JSONObject): Boolean =
    canonicalSyncPayloadJson(left) == canonicalSyncPayloadJson(right)

fun canonicalSyncPayloadJson(value: JSONObject): String =
    canonicalJson(canonicalSyncPayload(value))

/**
 * 比较前移除标签与本地专属列，并把布尔字段统一为 JSON 布尔值。
 */
private fun canonicalSyncPayload(value: JSONObject): JSONObject = JSONObject(value.toString()).apply {
    // Working on a copy made through toString leaves the caller's object unchanged. Example:
    // starred 1 and starred "TRUE" both become true.
    remove("tags")
    remove("notebook")
    remove("status")
    SYNC_BOOLEAN_FIELDS.forEach { field ->
        if (has(field) && !isNull(field)) put(field, when (val value = opt(field)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            else -> value?.toString().equals("true", ignoreCase = true)
        })
    }
}

/**
 * Serializes with keys sorted at every level, so equal content gives equal text regardless of
 * insertion order. Numbers use their toString form, so 1 and 1.0 differ.
 */
private fun canonicalJson(value: Any?): String = when (value) {
    null, JSONObject.NULL -> "null"
    is JSONObject -> value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}") {
        JSONObject.quote(it) + ":" + canonicalJson(value.opt(it))
    }
    is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") { canonicalJson(value.opt(it)) }
    is Number, is Boolean -> value.toString()
    else -> JSONObject.quote(value.toString())
}

internal fun syncIdentityKey(entityType: String, entityId: String): String =
    entityType + "" + entityId

/**
 * Lists every local entity that has a source row as type and id pairs; annotations appear only
 * when their clip exists, through the inner join.
 */
internal fun syncSourceIdentities(db: SQLiteDatabase): List<Pair<String, String>> {
    fun ids(table: String, column: String): List<String> =
        db.query(table, arrayOf(column), null, null, null, null, column + "").use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    cursor.getString(0)?.takeIf { it.isNotBlank() }?.let(::add)
                }
            }
        }

    return buildList {
        ids("clips", "id").forEach { add("clip" to it) }
        ids("notes", "id").forEach { add("note" to it) }
        ids("quick_notes", "id").forEach { add("quickNote" to it) }
        db.rawQuery("SELECT annotations.id FROM annotations INNER JOIN clips ON clips.id = annotations.clipId", null).use { cursor ->
            while (cursor.moveToNext()) {
                cursor.getString(0)?.takeIf { it.isNotBlank() }?.let { add("annotation" to it) }
            }
        }
        ids("categories", "name").forEach { add("category" to it) }
        ids("tags", "name").forEach { add("tag" to it) }
        ids("assets", "hash").forEach { add("asset" to it) }
    }
}

/**
 * Builds the sync payload from the current table row. Assets use four fixed fields; for other
 * types every non-null column except the local-only ones is copied, with tags, captureReport and
 * versionVector parsed as JSON and integers and floats kept numeric.
 */
internal fun sourcePayload(db: SQLiteDatabase, entityType: String, entityId: String): String? {
    if (entityType == "asset") {
        return db.query("assets", arrayOf("hash", "mime", "ext", "size"), "hash = ?", arrayOf(entityId), null, null, null, "1").use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                val payload = JSONObject()
                payload.put("hash", cursor.getString(0))
                payload.put("mime", cursor.getString(1))
                payload.put("ext", cursor.getString(2))
                payload.put("size", cursor.getLong(3))
                payload.toString()
            }
        }
    }
    val (table, keyColumn) = when (entityType) {
        "clip" -> "clips" to "id"
        "note" -> "notes" to "id"
        "quickNote" -> "quick_notes" to "id"
        "annotation" -> "annotations" to "id"
        "category" -> "categories" to "name"
        "tag" -> "tags" to "name"
        "asset" -> "assets" to "hash"
        else -> return null
    }
    return db.query(table, null, "$keyColumn = ?", arrayOf(entityId), null, null, null, "1").use { cursor ->
        if (!cursor.moveToFirst()) return@use null
        val payload = JSONObject()
        for (index in 0 until cursor.columnCount) {
            val column = cursor.getColumnName(index)
            if (cursor.isNull(index) || !isSyncPayloadColumnIncluded(entityType, column)) continue
            when {
                column == "tags" -> payload.put(column, JSONArray(cursor.getString(index)))
                column == "captureReport" -> payload.put(column, JSONObject(cursor.getString(index)))
                column == "versionVector" -> payload.put(column, JSONObject(cursor.getString(index)))
                cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER -> payload.put(column, cursor.getLong(index))
                cursor.getType(index) == Cursor.FIELD_TYPE_FLOAT -> payload.put(column, cursor.getDouble(index))
                else -> payload.put(column, cursor.getString(index))
            }
        }
        // Stored 0/1 flags become JSON booleans, matching the payload builders below.
        if (entityType == "clip" || entityType == "note") {
            payload.put("starred", payload.optLong("starred") != 0L)
        }
        if (entityType == "quickNote") {
            payload.put("pinned", payload.optLong("pinned") != 0L)
        }
        payload.toString()
    }
}

/**
 * The payload column is always stored as NULL and only the canonical content hash is kept;
 * readState rebuilds the payload from the source row when it needs one.
 */
internal fun writeState(db: SQLiteDatabase, state: SyncState) {
    val values = ContentValues()
    values.put("entityType", state.entityType)
    values.put("entityId", state.entityId)
    values.put("operation", state.operation)
    values.putNull("payload")
    values.put("contentHash", state.payload?.let { syncContentHash(JSONObject(it)) })
    values.put("modifiedAt", state.modifiedAt)
    values.put("sourceDevice", state.sourceDevice)
    values.put("versionVector", state.versionVector.toJsonObject().toString())
    db.insertWithOnConflict("sync_object_state", null, values, SQLiteDatabase.CONFLICT_REPLACE)
}

/**
 * Decides between stored and incoming state. Without local state the remote wins outright, and a
 * dominating version vector wins without merging. Otherwise the edits are concurrent: the later
 * modifiedAt wins, ties go to the higher source device with remote winning exact ties, and the
 * winner gets the pointwise-maximum vector.
 */
internal fun resolveConflictWithWinner(local: SyncState?, remote: SyncState): SyncConflictResolution {
    if (local == null) return SyncConflictResolution(remote, SyncConflictWinner.REMOTE, false)
    // Two asset upserts with different payloads must agree on MIME, extension and size; otherwise
    // the require throws and the packet fails.
    if (local.entityType == "asset" && local.operation == "upsert" && remote.operation == "upsert" &&
        local.payload != remote.payload
    ) {
        val localAsset = JSONObject(local.payload ?: "{}")
        val remoteAsset = JSONObject(remote.payload ?: "{}")
        require(
            !assetMetadataConflicts(
                localAsset.optString("mime"),
                localAsset.optString("ext"),
                localAsset.optLong("size"),
                remoteAsset.optString("mime"),
                remoteAsset.optString("ext"),
                remoteAsset.optLong("size"),
            ),
        ) { "" }
    }
    if (remote.versionVector.dominates(local.versionVector)) {
        return SyncConflictResolution(remote, SyncConflictWinner.REMOTE, false)
    }
    if (local.versionVector.dominates(remote.versionVector)) {
        return SyncConflictResolution(local, SyncConflictWinner.LOCAL, false)
    }
    // 并发修改：较新的修改时间胜出，时间相同时按来源设备排序决定。
    val remoteWins = remote.modifiedAt > local.modifiedAt ||
        (remote.modifiedAt == local.modifiedAt && remote.sourceDevice >= local.sourceDevice)
    // Example: local {A:2,B:1} at time 40 and remote {A:1,B:2} at time 50 are concurrent; remote
    // wins and the vector becomes {A:2,B:2}.
    val winner = if (remoteWins) remote else local
    val loser = if (remoteWins) local else remote
    val mergedVector = winner.versionVector.merge(loser.versionVector)
    val winnerPayload = winner.payload
    val loserPayload = loser.payload
    // For concurrent upserts of clips, notes or quick notes, tags are unioned with the winner's
    // first and limited by the validation rules; every other field comes from the winner.
    val resolved = if (winner.operation == "upsert" && loser.operation == "upsert" &&
        winnerPayload != null && loserPayload != null &&
        winner.entityType in setOf("clip", "note", "quickNote") &&
        winner.entityType == loser.entityType
    ) {
        val payload = JSONObject(winnerPayload)
        val tags = LinkedHashSet<String>()
        for (source in listOf(JSONObject(winnerPayload), JSONObject(loserPayload))) {
            val array = source.optJSONArray("tags") ?: JSONArray()
            for (index in 0 until array.length()) {
                array.optString(index).takeIf { it.isNotBlank() }?.let(tags::add)
            }
        }
        val mergedTags = if (winner.entityType == "quickNote") {
            normalizeQuickNoteTags(tags)
        } else {
            tags.filter { it.length <= 100 }.take(500)
        }
        payload.put("tags", JSONArray(mergedTags))
        winner.copy(payload = payload.toString(), versionVector = mergedVector)
    } else {
        winner.copy(versionVector = mergedVector)
    }
    return SyncConflictResolution(resolved, if (remoteWins) SyncConflictWinner.REMOTE else SyncConflictWinner.LOCAL, true)
}

/**
 * Control characters become spaces, runs of whitespace collapse to one space, and the result is
 * trimmed and cut to 80 characters.
 */
internal fun normalizeDeviceName(value: String): String =
    Regex("\\s+").replace(Regex("\\p{Cntrl}").replace(value, " "), " ").trim().take(80)

/**
 * Uses the device name when anything survives normalization, otherwise a label built from at most
 * 12 characters derived from the device id.
 */
private fun conflictDeviceLabel(name: String, deviceId: String): String {
    val normalized = normalizeDeviceName(name)
    if (normalized.isNotEmpty()) return normalized
    val shortId = Regex("").replace(deviceId, "").take(12)
    return if (shortId.isNotEmpty()) "" + shortId else ""
}

/**
 * Uses the device's default time zone; Calendar months start at 0, hence the + 1.
 */
private fun formatConflictTime(timestamp: Long): String {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = timestamp
    return String.format(
        Locale.ROOT,
        "",
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH),
        calendar.get(Calendar.HOUR_OF_DAY),
        calendar.get(Calendar.MINUTE),
    )
}

/**
 * Saves the losing side of a concurrent note or clip edit as a new note unless both payloads are
 * equivalent after canonicalization. The body is the note body, or the clip content wrapped in a
 * blockquote and sanitized against the resolved clip URL; title, tags and category come from the
 * resolved state. The row is written in the caller's transaction and returned for journaling.
 */
internal fun preserveConcurrentConflict(
    db: SQLiteDatabase,
    local: SyncState?,
    remote: SyncState,
    resolved: SyncState,
    winner: SyncConflictWinner,
    concurrent: Boolean,
    remoteDeviceName: String,
    localDeviceName: String,
): Note? {
    if (!concurrent || local == null || local.operation != "upsert" || remote.operation != "upsert" ||
        local.entityType != remote.entityType || remote.entityType !in setOf("note", "clip")
    ) {
        return null
    }
    val localPayload = local.payload ?: return null
    val remotePayload = remote.payload ?: return null
    val resolvedPayload = resolved.payload ?: return null
    if (syncPayloadsEquivalent(JSONObject(remotePayload), JSONObject(localPayload))) return null
    val resolvedJson = JSONObject(resolvedPayload)
    val remoteWon = winner == SyncConflictWinner.REMOTE
    // 落败一方的内容另存为冲突副本笔记。
    val loserJson = if (remoteWon) JSONObject(localPayload) else JSONObject(remotePayload)
    val loserModifiedAt = if (remoteWon) local.modifiedAt else remote.modifiedAt
    val loserDevice = if (remoteWon) local.sourceDevice else remote.sourceDevice
    val loserDeviceName = if (remoteWon) localDeviceName else remoteDeviceName
    val body = if (remote.entityType == "note") {
        loserJson.optString("body")
    } else {
        "<blockquote>" + loserJson.optString("content") + "</blockquote>"
    }
    val baseUrl = if (remote.entityType == "clip") resolvedJson.optString("url") else ""
    // The title is cut to 140 characters before the conflict suffix with device label and time is
    // appended.
    val title = resolvedJson.optString("title", "").trim().take(140)
    val now = System.currentTimeMillis()
    val id = UUID.randomUUID().toString()
    val conflictTitle = title + " · 冲突副本 · 来自 " + conflictDeviceLabel(loserDeviceName, loserDevice) +
        "" + formatConflictTime(loserModifiedAt)
    val sanitizedBody = ContentHtmlSanitizer.sanitize(body, baseUrl, true)
    val tags = resolvedJson.optJSONArray("tags")?.let { array ->
        buildList {
            for (index in 0 until array.length()) {
                array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    } ?: emptyList()
    val category = resolvedJson.optString("category").takeIf { it.isNotBlank() }
    val note = Note(id, conflictTitle, sanitizedBody, tags, category, now, now)
    val values = ContentValues()
    values.put("id", note.id)
    values.put("title", note.title)
    values.put("body", note.body)
    values.put("notebook", "")
    values.put("tags", note.tags.toJson())
    values.put("category", note.category)
    values.put("createdAt", note.createdAt)
    values.put("updatedAt", note.updatedAt)
    values.put("starred", 0)
    values.putNull("ord")
    values.putNull("deletedAt")
    db.insertWithOnConflict("notes", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    return note
}

/**
 * Only clip and note upserts are sanitized: clip content against the clip's own url, note body
 * with the note flag set.
 */
internal fun sanitizeSyncedContent(state: SyncState): SyncState {
    val payload = state.payload
    if (state.operation != "upsert" || payload == null || state.entityType !in setOf("clip", "note")) return state
    val json = JSONObject(payload)
    val field = if (state.entityType == "clip") "content" else "body"
    val baseUrl = if (state.entityType == "clip") json.optString("url") else ""
    json.put(field, ContentHtmlSanitizer.sanitize(json.optString(field), baseUrl, state.entityType == "note"))
    return state.copy(payload = json.toString())
}

/**
 * True when this vector is at least the other on every key, missing keys counting as 0, and
 * greater on at least one. Example: {A:2,B:1} dominates {A:1}; {A:2} and {B:1} dominate neither
 * way.
 */
private fun Map<String, Int>.dominates(other: Map<String, Int>): Boolean {
    var strictlyGreater = false
    for (key in keys + other.keys) {
        val mine = this[key] ?: 0
        val theirs = other[key] ?: 0
        if (mine < theirs) return false
        if (mine > theirs) strictlyGreater = true
    }
    return strictlyGreater
}

/**
 * Pointwise maximum over the union of keys.
 */
private fun Map<String, Int>.merge(other: Map<String, Int>): Map<String, Int> =
    (keys + other.keys).associateWith { maxOf(this[it] ?: 0, other[it] ?: 0) }

internal fun Map<String, Int>.toJsonObject(): JSONObject =
    JSONObject().also { json -> forEach(json::put) }

/**
 * Entries whose value is not a positive integer are dropped.
 */
private fun JSONObject.toVersionVector(): Map<String, Int> =
    keys().asSequence().associateWith { optInt(it) }.filterValues { it > 0 }

/**
 * Unparsable text gives an empty vector.
 */
private fun String.toVersionVector(): Map<String, Int> =
    runCatching { JSONObject(this).toVersionVector() }.getOrDefault(emptyMap())

private fun JSONObject.putOptional(key: String, value: Any?) {
    if (value != null) put(key, value)
}

/**
 * Quick note tags are normalized on the way out, and contentHtml is included only when non-blank
 * after trimming, matching quickNoteValues, which stores a blank value as NULL.
 */
internal fun QuickNote.toPayload(): JSONObject {
    val payload = JSONObject()
    payload.put("id", id)
    payload.put("content", content)
    payload.put("createdAt", createdAt)
    payload.put("updatedAt", updatedAt)
    payload.put("pinned", pinned)
    payload.put("tags", JSONArray(normalizeQuickNoteTags(tags)))
    contentHtml?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("contentHtml", it) }
    payload.putOptional("deletedAt", deletedAt)
    return payload
}

/**
 * Null category, ord and deletedAt are left out, and noteValues turns their absence back into
 * NULL.
 */
internal fun Note.toPayload(): JSONObject {
    val payload = JSONObject()
    payload.put("id", id)
    payload.put("title", title)
    payload.put("body", body)
    payload.put("tags", JSONArray(tags))
    payload.putOptional("category", category)
    payload.put("createdAt", createdAt)
    payload.put("updatedAt", updatedAt)
    payload.put("starred", starred)
    payload.putOptional("ord", ord)
    payload.putOptional("deletedAt", deletedAt)
    return payload
}

/**
 * captureReport is nested as a JSON object; clipValues stores it back as text through
 * putJsonString.
 */
internal fun Clip.toPayload(): JSONObject {
    val payload = JSONObject()
    payload.put("id", id)
    payload.put("url", url)
    payload.put("title", title)
    payload.putOptional("author", author)
    payload.putOptional("source", source)
    payload.put("content", content)
    payload.putOptional("excerpt", excerpt)
    payload.putOptional("cover", cover)
    payload.putOptional("favicon", favicon)
    payload.putOptional("canonicalUrl", canonicalUrl)
    payload.putOptional("siteName", siteName)
    payload.putOptional("language", language)
    payload.putOptional("publishedAt", publishedAt)
    payload.putOptional("captureReport", captureReport?.let { JSONObject(it.toJson()) })
    payload.putOptional("memo", memo)
    payload.put("savedAt", savedAt)
    payload.put("updatedAt", updatedAt)
    payload.put("tags", JSONArray(tags))
    payload.putOptional("category", category)
    payload.put("starred", starred)
    payload.putOptional("ord", ord)
    payload.putOptional("deletedAt", deletedAt)
    return payload
}

internal fun AnnotationRecord.toPayload(): JSONObject {
    val payload = JSONObject()
    payload.put("id", id)
    payload.put("clipId", clipId)
    payload.put("quote", quote)
    payload.putOptional("note", note)
    payload.put("color", color)
    payload.putOptional("position", position)
    payload.put("createdAt", createdAt)
    return payload
}

internal fun ContentAssetRef.toAssetPayload(): JSONObject {
    val payload = JSONObject()
    payload.put("hash", hash)
    payload.put("mime", mime)
    payload.put("ext", ext)
    payload.put("size", size)
    return payload
}

/**
 * Each listed text field is written, with a missing or JSON null value becoming SQL NULL.
 * updatedAt falls back to savedAt when it is 0, publishedAt is set only when present, and ord and
 * deletedAt become NULL when absent.
 */
internal fun JSONObject.clipValues(): ContentValues {
    val values = ContentValues()
    for (key in listOf(
        "id", "url", "title", "author", "source", "content", "excerpt", "cover", "favicon", "memo", "tags",
        "category", "canonicalUrl", "siteName", "language", "captureReport",
    )) {
        values.putJsonString(key, opt(key))
    }
    val savedAt = optLong("savedAt")
    values.put("savedAt", savedAt)
    values.put("updatedAt", optLong("updatedAt").takeIf { it > 0 } ?: savedAt)
    values.put("starred", if (optBoolean("starred")) 1 else 0)
    if (has("publishedAt") && !isNull("publishedAt")) {
        values.put("publishedAt", optLong("publishedAt"))
    }
    if (has("ord") && !isNull("ord")) values.put("ord", optLong("ord")) else values.putNull("ord")
    if (has("deletedAt") && !isNull("deletedAt")) values.put("deletedAt", optLong("deletedAt")) else values.putNull("deletedAt")
    return values
}

internal fun JSONObject.noteValues(): ContentValues {
    val values = ContentValues()
    values.put("id", requiredString("id"))
    values.put("title", requiredString("title"))
    values.put("body", requiredString("body"))
    // notebook is a local-only column, so incoming notes always store an empty value.
    values.put("notebook", "")
    values.put("tags", optJSONArray("tags")?.toString() ?: "[]")
    values.putJsonString("category", opt("category"))
    values.put("createdAt", optLong("createdAt"))
    values.put("updatedAt", optLong("updatedAt"))
    values.put("starred", if (optBoolean("starred")) 1 else 0)
    if (has("ord") && !isNull("ord")) values.put("ord", optLong("ord")) else values.putNull("ord")
    if (has("deletedAt") && !isNull("deletedAt")) values.put("deletedAt", optLong("deletedAt")) else values.putNull("deletedAt")
    return values
}

/**
 * id, content, createdAt and updatedAt are required. Tags come from the payload array when
 * present, else from the legacy tags text passed in; a blank contentHtml is stored as NULL.
 */
internal fun JSONObject.quickNoteValues(legacyTags: String): ContentValues {
    val values = ContentValues()
    values.put("id", requiredString("id"))
    values.put("content", requiredString("content"))
    val tags = optJSONArray("tags")?.let { array -> (0 until array.length()).map { array.optString(it) } }
        ?: parseQuickNoteTags(legacyTags)
    values.put("tags", quickNoteTagsJson(tags))
    val contentHtml = optString("contentHtml").trim()
    if (contentHtml.isEmpty()) values.putNull("contentHtml") else values.put("contentHtml", contentHtml)
    values.put("createdAt", getLong("createdAt"))
    values.put("updatedAt", getLong("updatedAt"))
    values.put("pinned", if (optBoolean("pinned")) 1 else 0)
    if (has("deletedAt") && !isNull("deletedAt")) values.put("deletedAt", getLong("deletedAt")) else values.putNull("deletedAt")
    return values
}

/**
 * id, clipId and quote are required; a missing color becomes an empty string and position is
 * written only when present.
 */
internal fun JSONObject.annotationValues(): ContentValues {
    val values = ContentValues()
    values.put("id", requiredString("id"))
    values.put("clipId", requiredString("clipId"))
    values.put("quote", requiredString("quote"))
    values.putJsonString("note", opt("note"))
    values.put("color", optString("color", ""))
    if (has("position") && !isNull("position")) {
        values.put("position", optLong("position"))
    }
    values.put("createdAt", optLong("createdAt"))
    return values
}

/**
 * Lower numbers apply first in applyPacketChanges, so assets, categories and tags precede the
 * content that references them and clips precede their annotations; unknown types sort last.
 */
internal fun syncEntityPriority(entityType: String): Int = when (entityType) {
    "asset" -> 0
    "category", "tag" -> 1
    "clip", "note", "quickNote" -> 2
    "annotation" -> 3
    else -> Int.MAX_VALUE
}

/**
 * Blank values count as missing; the error message names the key.
 */
private fun JSONObject.requiredString(key: String): String =
    nullableString(key)?.takeIf { it.isNotBlank() } ?: error(key + "")

/**
 * JSON null and absent keys both give null.
 */
private fun JSONObject.nullableString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null

private fun ContentValues.putJsonString(key: String, value: Any?) {
    if (value != null && value !== JSONObject.NULL) put(key, value.toString()) else putNull(key)
}

/**
 * Hashes the canonical JSON, so key order does not change the result.
 */
internal fun syncContentHash(value: JSONObject): String =
    contentFingerprint(canonicalJson(value))

// 四路 FNV 风格的 32 位散列，拼接为内容指纹。
private fun contentFingerprint(value: String): String {
    // Four 32-bit lanes each mix every character with their own seed and multiplier, and the lanes
    // are joined as 8 hex digits each, giving a 32-character fingerprint.
    val state = longArrayOf(2166136261L, 2654435769L, 2246822507L, 3266489909L)
    for (char in value) {
        for (index in state.indices) {
            val lane = index.toLong()
            val mixed = ((state[index] xor (char.code + 40503L * lane)) * (lane * 2L + 16777619L)) and 0xffffffffL
            state[index] = (mixed xor (mixed ushr 13)) and 0xffffffffL
        }
    }
    return state.joinToString("") { it.toString(16).padStart(8, '0') }
}

/**
 * Unknown extensions default to image/jpeg.
 */
internal fun mimeFor(ext: String): String = when (ext) {
    "png" -> "image/png"
    "gif" -> "image/gif"
    "webp" -> ""
    "svg" -> "image/svg+xml"
    "bmp" -> "image/bmp"
    else -> "image/jpeg"
}

/**
 * A manifest snapshot name is validated and resolved next to the fixed snapshot URL, replacing its
 * last segment; without a name the fixed URL is used.
 */
fun snapshotUrlForManifest(snapshotUrl: String, manifest: RemoteManifest?): String =
    manifest?.snapshotName?.let {
        require(REMOTE_SNAPSHOT_NAME_PATTERN.matches(it)) { "" }
        resolveUrl(snapshotUrl, it)
    } ?: snapshotUrl

/**
 * Example: publishedAt 1234 and suffix ABCDEF01 give 1234-abcdef01.sqlite, which matches
 * REMOTE_SNAPSHOT_NAME_PATTERN.
 */
fun createRemoteSnapshotName(
    publishedAt: Long,
    suffix: String = java.util.UUID.randomUUID().toString().replace("-", "").take(8).lowercase(Locale.US),
): String {
    require(publishedAt > 0) { "快照发布时间无效" }
    return "$publishedAt-${suffix.lowercase(Locale.US)}.sqlite"
}

/**
 * Requires protocol 2, positive times with the retention cutoff not after the snapshot time, and
 * updatedAt at most 10 years ahead. A snapshot name requires both size and SHA-256, and size and
 * hash must appear together; size must be a positive whole number, so 1.5 is rejected, and the
 * hash is lowercased.
 */
fun parseRemoteManifest(json: JSONObject, now: Long = System.currentTimeMillis()): RemoteManifest {
    require(json.optInt("protocol") == 2) { "" }
    val snapshotPublishedAt = json.optLong("snapshotPublishedAt")
    val packetRetentionCutoff = json.optLong("packetRetentionCutoff")
    val updatedAt = json.optLong("updatedAt")
    require(
        snapshotPublishedAt > 0 &&
            packetRetentionCutoff > 0 &&
            // 保留期起点不能晚于快照本身。
            packetRetentionCutoff <= snapshotPublishedAt &&
            updatedAt > 0 &&
            // 清单更新时间不能大幅超过当前设备时钟。
            updatedAt <= now + MAX_FUTURE_SKEW_MS,
    ) { "" }
    val rawBytes = json.opt("snapshotBytes")
    val rawSha256 = json.opt("snapshotSha256")
    val rawName = json.opt("snapshotName")
    val hasName = rawName != null && rawName != JSONObject.NULL
    val hasBytes = rawBytes != null && rawBytes != JSONObject.NULL
    val hasSha256 = rawSha256 != null && rawSha256 != JSONObject.NULL
    val snapshotName = if (hasName) {
        val value = rawName as? String
        require(value != null && REMOTE_SNAPSHOT_NAME_PATTERN.matches(value)) { "" }
        require(hasBytes && hasSha256) { "WebDAV 同步清单带快照名称时必须同时提供大小与 SHA-256" }
        value
    } else {
        null
    }
    require(hasBytes == hasSha256) { "" }
    val snapshotBytes = if (hasBytes) {
        val number = rawBytes as? Number
        val result = number?.toLong()
        require(
            number != null && result != null && result > 0 &&
                !number.toDouble().isInfinite() && !number.toDouble().isNaN() &&
                number.toDouble() == result.toDouble(),
        ) { "" }
        result
    } else {
        null
    }
    val snapshotSha256 = if (hasSha256) {
        val value = rawSha256 as? String
        require(value != null && Regex("^[a-fA-F0-9]{64}$").matches(value)) { "WebDAV 同步清单快照 SHA-256 无效" }
        value.lowercase(Locale.US)
    } else {
        null
    }
    return RemoteManifest(snapshotPublishedAt, packetRetentionCutoff, updatedAt, snapshotName, snapshotBytes, snapshotSha256)
}

/**
 * Lowercase hex SHA-256, the same form writeManifest stores.
 */
fun webDavSha256(bytes: ByteArray): String =
    java.security.MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString(separator = "") { "%02x".format(it) }

/**
 * A null manifest, or one without size and hash, passes unchecked; one field without the other is
 * rejected. Otherwise the length and then the SHA-256 must match.
 */
fun verifySnapshotIntegrity(bytes: ByteArray, manifest: RemoteManifest?) {
    val hasBytes = manifest?.snapshotBytes != null
    val hasHash = manifest?.snapshotSha256 != null
    if (!hasBytes && !hasHash) return
    if (!hasBytes || !hasHash) {
        throw IllegalArgumentException("")
    }
    if (bytes.size.toLong() != manifest!!.snapshotBytes) {
        throw IllegalArgumentException("云端快照大小校验失败：清单 " + manifest.snapshotBytes + "" + bytes.size + "")
    }
    if (webDavSha256(bytes) != manifest.snapshotSha256) {
        throw IllegalArgumentException("云端快照 SHA-256 校验失败，已停止替换本地数据库")
    }
}

/**
 * 1 byte to 8 MiB inclusive.
 */
fun isRemoteAssetSizeAllowed(size: Long): Boolean =
    size in 1..MAX_REMOTE_ASSET_BYTES.toLong()

fun packetFailureReachedQuarantine(failureCount: Int): Boolean =
    failureCount >= MAX_PACKET_FAILURES

/**
 * Confirmation is needed only when a restore is needed, local content exists and overwriting was
 * not allowed.
 */
fun requiresSnapshotRestoreConfirmation(
    needsRestore: Boolean,
    localEmpty: Boolean,
    allowSnapshotOverwrite: Boolean,
): Boolean = needsRestore && !localEmpty && !allowSnapshotOverwrite

/**
 * Positive and at most MAX_FUTURE_SKEW_MS ahead of now.
 */
fun validModifiedAt(value: Long, now: Long = System.currentTimeMillis()): Boolean =
    value > 0 && value <= now + MAX_FUTURE_SKEW_MS
