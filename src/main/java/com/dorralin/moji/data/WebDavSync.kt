package com.dorralin.moji.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

// Public sync entry points take the shared sync mutex and delegate to the internal sync routines.
class WebDavSync(
    private val database: MojiDatabase,
    private val preferences: SecurePreferences,
    private val assetStore: ContentAssetStore,
    private val client: OkHttpClient = webDavOkHttpClient()
) {
    private var assetUploadFailuresThisRun = 0
    private val journal = SyncJournal(database, preferences)

    /**
     * Waits for any running sync, then forces a full scan, unlike syncIfIdle.
     */
    suspend fun sync(allowSnapshotOverwrite: Boolean = false): SyncResult = syncMutex.withLock {
        syncInternal(allowSnapshotOverwrite, forceFullScan = true)
    }

    suspend fun uploadSnapshot(): SyncResult = syncMutex.withLock {
        uploadSnapshotInternal()
    }

    suspend fun restoreSnapshot(): SyncResult = syncMutex.withLock {
        restoreSnapshotInternal()
    }

    // Returns null when another sync already holds the mutex.
    suspend fun syncIfIdle(allowSnapshotOverwrite: Boolean = false): SyncResult? {
        // Returns null at once instead of waiting; unlock sits in finally so a failing sync still
        // frees the lock.
        if (!syncMutex.tryLock()) return null
        return try {
            syncInternal(allowSnapshotOverwrite)
        } finally {
            syncMutex.unlock()
        }
    }

    private companion object {
        const val MISSING_SYNC_HEAD_EVENT_ID = "__missing__"
        const val maxRequestRetries = 3
        /**
         * Held in the companion object, so one lock serializes every sync across all WebDavSync
         * instances, not per instance.
         */
        val syncMutex = Mutex()
        val transientStatusCodes = setOf(408, 425, 429, 500, 502, 503, 504)
        val retryableMethods = setOf("GET", "HEAD", "PROPFIND", "PUT")
    }
}
