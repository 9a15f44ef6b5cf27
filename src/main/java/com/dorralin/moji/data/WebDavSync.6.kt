package com.dorralin.moji.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WebDavSync(
    private val database: MojiDatabase,
    internal val preferences: SecurePreferences,
    internal val assetStore: ContentAssetStore,
    internal val journal: SyncJournal
) {

    /**
     * Wraps one sync step so any exception is rethrown with the step name prefixed. notifyStep
     * runs inside the try, so its own failure is wrapped the same way. A blank message falls back
     * to the exception's class name, then to a fixed placeholder text.
     */
    private inline fun <T> syncStep(name: String, block: () -> T): T {
        return try { WebDavSyncEvents.notifyStep(name); block() } catch (error: Exception) {
            val detail = error.message?.takeIf { it.isNotBlank() } ?: error::class.simpleName ?: "未知错误"
            throw IllegalStateException("${name}失败：$detail", error)
        }
    }

    companion object {
        /**
         * This lives in the companion object, so one lock is shared by every WebDavSync instance
         * and their locked operations never overlap.
         */
        private val syncMutex = Mutex()

    }

    fun config(): WebDavConfig = preferences.webDavConfig()
    fun saveConfig(config: WebDavConfig) = preferences.saveWebDavConfig(config)
    fun lastSyncAt(): Long = preferences.lastSyncAt()
    fun autoSyncEnabled(): Boolean = preferences.autoSyncEnabled()
    fun baselineReady(): Boolean = preferences.baselineReady()
    /**
     * Auto sync can only be switched on once the baseline is ready; otherwise false is stored
     * whatever the caller passes.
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

    fun packetFailureCounts(): PacketFailureCounts = database.read { db ->
        fun count(selection: String, args: Array<String>): Int = db.query(
            "sync_failed_packets",
            arrayOf("packetId"),
            selection,
            args,
            null,
            null,
            null
        ).use { it.count }
        // failCount from 1 to 4 counts as failing and 5 or more as quarantined. For example, 4 is
        // failing and 5 is quarantined.
        PacketFailureCounts(
            count("failCount > 0 AND failCount < ?", arrayOf("5")),
            count("failCount >= ?", arrayOf("5"))
        )
    }

    fun retryFailedPackets(): Int {
        // Devices are collected before the update below rewrites failCount on these same rows.
        // Null and blank device IDs are skipped, and the set removes duplicates.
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
        // With nothing to retry, no write happens and the stored retry device list stays
        // unchanged.
        if (retryDevices.isEmpty()) return 0
        val changed = database.write { db ->
            val values = ContentValues().apply {
                put("failCount", packetFailureCountAfterManualRetry())
            }
            db.update("sync_failed_packets", values, "failCount > 0", null)
        }
        // The new device IDs are merged into the stored list only when at least one row was
        // actually reset.
        if (changed > 0) {
            preferences.setRetryDeviceIds(preferences.retryDeviceIds() + retryDevices)
        }
        return changed
    }

    /**
     * retryFailedPackets resets every row with failCount > 0, so quarantined packets are retried
     * together with merely failing ones.
     */
    fun retryQuarantinedPackets(): Int = retryFailedPackets()

    /**
     * Ignoring a quarantined packet records it as applied and drops its failure row, so it will
     * not be retried.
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
        // The transaction keeps each insert and delete together, so a packet is never left both
        // applied and failing.
        db.beginTransaction()
        try {
            quarantined.forEach { (packetId, deviceId) ->
                val values = ContentValues().apply {
                    put("packetId", packetId)
                    put("deviceId", deviceId)
                    put("appliedAt", System.currentTimeMillis())
                }
                // CONFLICT_IGNORE keeps an existing applied row and its original appliedAt.
                db.insertWithOnConflict("sync_applied_packets", null, values, SQLiteDatabase.CONFLICT_IGNORE)
                db.delete("sync_failed_packets", "packetId = ?", arrayOf(packetId))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        quarantined.size
    }

    suspend fun cleanupUnavailableAssets(): Int = syncMutex.withLock {
        withContext(Dispatchers.IO) { cleanupUnavailableAssetsOnIo() }
    }

    suspend fun testConnection(): String = syncMutex.withLock {
        withContext(Dispatchers.IO) { testConnectionOnIo() }
    }

    private fun verifyConnectionReadWrite(urls: SyncUrls, config: WebDavConfig) {
        // A random name keeps concurrent tests from touching each other's file.
        val node = "moji-connection-test-${UUID.randomUUID()}.txt"
        val syncNodeUrl = resolveUrl(urls.deviceDirectory, node)
        val first = "moji-webdav-connectivity-${System.currentTimeMillis()}".toByteArray(StandardCharsets.UTF_8)
        val second = "moji-webdav-connectivity-replaced-${System.currentTimeMillis()}".toByteArray(StandardCharsets.UTF_8)
        try {
            put(syncNodeUrl, first, "text/plain; charset=utf-8", config)
            val readFirst = getBytes(syncNodeUrl, config, maxBytes = 1024)
            require(readFirst.contentEquals(first)) { "WebDAV 写入后回读内容不一致" }
            // The overwrite check confirms that replacing an existing file works, not just
            // creating one.
            safePut(syncNodeUrl, second, "text/plain; charset=utf-8", config)
            val readSecond = getBytes(syncNodeUrl, config, maxBytes = 1024)
            require(readSecond.contentEquals(second)) { "WebDAV 覆盖后回读内容不一致" }
        } finally {
            // 测试完成后删除检测文件
            deleteRemoteQuietly(syncNodeUrl, config)
        }
    }
    /**
     * Any read failure returns null, so callers cannot tell a missing asset from an error.
     */
    fun readCachedAsset(assetUrl: String): Pair<String, ByteArray>? = runCatching {
        assetStore.read(assetUrl)
    }.getOrNull()

}
