package com.dorralin.moji.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class WebDavSync(
    private val preferences: SecurePreferences,
    private val assetStore: ContentAssetStore,
    private val journal: SyncJournal
) {

    /**
     * Returns false if the lock is busy, the config is incomplete or no sync was needed; otherwise
     * the sync result's ok flag.
     */
    suspend fun syncIfNeeded(): Boolean {
        // Another sync is already running; skip instead of waiting.
        if (!syncMutex.tryLock()) return false
        // The lock is taken before this try, so the finally only unlocks a lock this call holds.
        try {
            return withContext(Dispatchers.IO) {
                val config = preferences.webDavConfig()
                if (!config.complete) return@withContext false
                val cooldown = preferences.syncCooldownUntil()
                if (cooldown > System.currentTimeMillis()) {
                    throw WebDavSyncCooldownException(cooldown)
                }
                validateWebDavBaseUrl(config.baseUrl)
                val urls = SyncUrls(config.baseUrl, preferences.deviceId(), config.username)
                assetStore.repairMissingContentAssetRefs()
                val pendingLocalEvents = journal.pending(1).isNotEmpty()
                val pendingAssetUploads = hasPendingAssetUploads(urls.assetTarget)
                val pendingHeadPublish = preferences.pendingHeadPublish() != null
                val pendingRetryDevices = preferences.retryDeviceIds().isNotEmpty()
                // A stored inventory time of 0 or less falls back to the last sync time.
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
                // When no probe is wanted, sync runs straight away; when one is wanted, sync runs
                // only if the remote head changed, otherwise false.
                if (!shouldProbeHead || remoteSyncHeadChanged(urls.snapshot, config)) {
                    syncInternal(allowSnapshotOverwrite = false, forceFullScan = false).ok
                } else {
                    false
                }
            }
        } catch (error: Exception) {
            // Every failure is rethrown; only a rate-limit failure also sets the cooldown that
            // later calls check.
            if (causedByRateLimit(error)) {
                // Back off for 30 minutes after being rate limited.
                preferences.setSyncCooldownUntil(System.currentTimeMillis() + 1_800_000L)
            }
            throw error
        } finally {
            syncMutex.unlock()
        }
    }

    suspend fun syncIfRemoteChanged(): Boolean {
        // Another sync is already running; skip instead of waiting.
        if (!syncMutex.tryLock()) return false
        try {
            return withContext(Dispatchers.IO) {
                val config = preferences.webDavConfig()
                if (!preferences.autoSyncEnabled() || !config.complete) return@withContext false
                // Unlike syncIfNeeded, a disabled auto sync or an active cooldown returns false
                // here instead of throwing.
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
                val remoteChanged = if (shouldProbeHead) {
                    // The remote head is probed at most every 5 minutes.
                    val recentlyChecked = System.currentTimeMillis() - preferences.remoteSyncHeadCheckedAt() <
                        300_000L
                    // A head checked less than 5 minutes ago counts as unchanged, and the
                    // short-circuit skips the network probe.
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
            if (causedByRateLimit(error)) {
                // Back off for 30 minutes after being rate limited.
                preferences.setSyncCooldownUntil(System.currentTimeMillis() + 1_800_000L)
            }
            throw error
        } finally {
            syncMutex.unlock()
        }
    }

    private suspend fun syncInternal(
        allowSnapshotOverwrite: Boolean,
        forceFullScan: Boolean = false
    ): SyncResult {
        try {
            // Refuses to sync until a baseline choice has been made.
            if (!preferences.baselineReady()) throw SyncBaselineChoiceRequired()
            return runSyncSteps(allowSnapshotOverwrite, forceFullScan)
        } finally {
            // Clears the reported step even when the sync throws.
            WebDavSyncEvents.notifyStep(null)
        }
    }

    companion object {
        /**
         * Shared by every instance, so at most one sync runs at a time no matter how many
         * WebDavSync objects exist.
         */
        private val syncMutex = Mutex()
    }
}
