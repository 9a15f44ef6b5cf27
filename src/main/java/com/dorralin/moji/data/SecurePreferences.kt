/*
 * Keeps the app's settings and sync bookkeeping in one encrypted SharedPreferences file, with keys
 * encrypted by AES256_SIV and values by AES256_GCM under a keystore-backed master key. It holds
 * WebDAV credentials, sync progress state (baseline choice, per-device cursors, retry set, pending
 * head publish, scan and cooldown timestamps), an account session, and theme and reader display
 * options. Most setters write one key through Editor.apply(), which updates memory at once and
 * writes to disk in the background. saveWebDavConfig and resetSyncForManualRestore reset the sync
 * keys together, and syncBaselineState derives a state when none is stored. webDavSyncTargetId
 * turns a URL and username into the target identity stored with the credentials.
 */
package com.dorralin.moji.data

import android.content.Context
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Building the master key and opening the encrypted file both happen in the constructor, so each
 * instance does that work once and every accessor then reads the same preferences object.
 */
class SecurePreferences(context: Context) {
    private val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    private val preferences = EncryptedSharedPreferences.create(
        context,
        "moji_secure",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * A missing key reads back as an empty string, so a device that was never configured gets all
     * three fields empty.
     */
    fun webDavConfig(): WebDavConfig = WebDavConfig(
        baseUrl = preferences.getString("webdav_url", "").orEmpty(),
        username = preferences.getString("webdav_username", "").orEmpty(),
        password = preferences.getString("webdav_password", "").orEmpty(),
    )

    fun saveWebDavConfig(config: WebDavConfig) {
        // The previous config and the baseline state are read before the editor is opened, because
        // the writes below replace them.
        val previous = webDavConfig()
        // Only the trimmed URL and username are compared, so changing just the password, or adding
        // surrounding spaces, still counts as the same target.
        val sameTarget = previous.baseUrl.trim() == config.baseUrl.trim() &&
            previous.username.trim() == config.username.trim()
        // Sync progress is kept only when the target is unchanged and the baseline was already
        // READY; an unchanged target still at CHOICE_REQUIRED is reset like a new one.
        val resume = sameTarget && syncBaselineState() == SyncBaselineState.READY
        // Credentials, target id and the sync reset all go through one editor, so they are
        // committed together by the final apply().
        preferences.edit()
            .putString("webdav_url", config.baseUrl.trim())
            .putString("webdav_username", config.username.trim())
            .putString("webdav_password", config.password)
            .putString("webdav_sync_target_id", syncTargetId(config))
            .apply {
                // This apply is Kotlin's scope function on the editor; the Editor.apply() that
                // commits is the one after this block.
                if (!resume) {
                    // A new target clears every cursor, timestamp and pending item, turns auto
                    // sync off, marks sync uninitialized and stores CHOICE_REQUIRED even if the
                    // new config is incomplete, because a stored state takes precedence over the
                    // derived one.
                    putBoolean("webdav_auto_sync", false)
                    remove("webdav_structure_key")
                    remove("remote_sync_head_event_id")
                    remove("remote_sync_head_checked_at")
                    remove("last_sync_at")
                    remove("sync_cooldown_until")
                    remove("webdav_asset_verification_at")
                    remove("webdav_asset_verification_cursor")
                    // 云端目标一变，事件游标、失败重试和待发布头都切回新目标。
                    remove("sync_device_cursors")
                    remove("sync_last_full_scan_at")
                    remove("sync_directory_inventory_at")
                    remove("sync_packet_scan_at")
                    remove("sync_pending_head_publish")
                    remove("sync_retry_device_ids")
                    putBoolean("sync_initialized", false)
                    putString("sync_baseline_state", SyncBaselineState.CHOICE_REQUIRED.name)
                    remove("sync_baseline_resolved_at")
                    putBoolean("sync_override_in_progress", false)
                } else {
                    // Writing READY here turns a READY that was only derived from sync_initialized
                    // into a stored value.
                    putString("sync_baseline_state", SyncBaselineState.READY.name)
                }
            }
            .apply()
    }

    private fun syncTargetId(config: WebDavConfig): String = webDavSyncTargetId(config.baseUrl, config.username)
    /**
     * A stored name that matches no enum entry is treated as absent. Without a stored value, READY
     * wins if sync was initialized, then CHOICE_REQUIRED if the config is complete, otherwise
     * UNCONFIGURED.
     */
    internal fun syncBaselineState(): SyncBaselineState {
        val stored = preferences.getString("sync_baseline_state", null)?.let { value -> SyncBaselineState.entries.firstOrNull { it.name == value } }
        if (stored != null) return stored
        return when {
            syncInitialized() -> SyncBaselineState.READY
            webDavConfig().complete -> SyncBaselineState.CHOICE_REQUIRED
            else -> SyncBaselineState.UNCONFIGURED
        }
    }
    internal fun setSyncBaselineState(value: SyncBaselineState) { preferences.edit().putString("sync_baseline_state", value.name).apply() }
    /**
     * Clears the same sync keys as a target change but keeps the credentials, target id and device
     * id, and sets CHOICE_REQUIRED or UNCONFIGURED according to whether the current config is
     * complete.
     */
    fun resetSyncForManualRestore() {
        val state = if (webDavConfig().complete) SyncBaselineState.CHOICE_REQUIRED else SyncBaselineState.UNCONFIGURED
        preferences.edit().putBoolean("webdav_auto_sync", false).putBoolean("sync_initialized", false).putString("sync_baseline_state", state.name).remove("sync_baseline_resolved_at").putBoolean("sync_override_in_progress", false).remove("webdav_structure_key").remove("remote_sync_head_event_id").remove("remote_sync_head_checked_at").remove("last_sync_at").remove("sync_cooldown_until").remove("webdav_asset_verification_at").remove("webdav_asset_verification_cursor").remove("sync_device_cursors").remove("sync_last_full_scan_at").remove("sync_directory_inventory_at").remove("sync_packet_scan_at").remove("sync_pending_head_publish").remove("sync_retry_device_ids").apply()
    }
    /**
     * True only for a stored or derived READY; CHOICE_REQUIRED and UNCONFIGURED both give false.
     */
    fun baselineReady(): Boolean = syncBaselineState() == SyncBaselineState.READY
    /**
     * Zero means no baseline completion time has been recorded.
     */
    fun baselineResolvedAt(): Long = preferences.getLong("sync_baseline_resolved_at", 0L)
    fun setBaselineResolvedAt(value: Long) { preferences.edit().putLong("sync_baseline_resolved_at", value).apply() }
    fun overrideInProgress(): Boolean = preferences.getBoolean("sync_override_in_progress", false)
    fun setOverrideInProgress(value: Boolean) { preferences.edit().putBoolean("sync_override_in_progress", value).apply() }

    // 这个设备 id 只在本机随机生成，不来自 Android ID、硬件序列号或同步账号。
    fun deviceId(): String = preferences.getString("sync_device_id", null) ?: UUID.randomUUID().toString().also { value ->
        preferences.edit().putString("sync_device_id", value).apply()
    }
    // 只取用户可读的品牌和型号，不含序列号等硬件标识。
    fun deviceName(): String {
        // Blank parts and any part equal to "unknown" in any case are dropped; a manufacturer
        // "unknown" with model "X1" gives "X1", and if both are dropped the name falls back to
        // "Android".
        val brandModel = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() && !it.equals("unknown", ignoreCase = true) }
            .joinToString(" ")
        return brandModel.ifBlank { "Android" }
    }
    fun syncInitialized(): Boolean = preferences.getBoolean("sync_initialized", false)
    // 标记为已初始化时，同时把基线设为就绪并记录完成时间。
    fun setSyncInitialized(value: Boolean) {
        // Each write below is a separate edit, so the four keys are not changed atomically.
        // Passing false only clears the flag and leaves baseline state, resolved time and override
        // flag as they were.
        preferences.edit().putBoolean("sync_initialized", value).apply()
        if (value) {
            setSyncBaselineState(SyncBaselineState.READY)
            setBaselineResolvedAt(System.currentTimeMillis())
            setOverrideInProgress(false)
        }
    }
    // 只作为兼容或缓存提示。
    fun webDavStructureReady(key: String): Boolean = syncInitialized() || preferences.getString("webdav_structure_key", null) == key
    /**
     * The stored key is compared as an exact string by webDavStructureReady.
     */
    fun setWebDavStructureReady(key: String) {
        preferences.edit().putString("webdav_structure_key", key).apply()
    }
    /**
     * Like the other timestamps here, zero is returned when nothing has been recorded.
     */
    fun lastSyncAt(): Long = preferences.getLong("last_sync_at", 0L)
    fun setLastSyncAt(value: Long) { preferences.edit().putLong("last_sync_at", value).apply() }
    // 单独记录事件包扫描的时间。
    fun packetScanAt(): Long = preferences.getLong("sync_packet_scan_at", 0L)
    fun setPacketScanAt(value: Long) { preferences.edit().putLong("sync_packet_scan_at", value).apply() }
    fun lastFullScanAt(): Long = preferences.getLong("sync_last_full_scan_at", 0L)
    fun setLastFullScanAt(value: Long) { preferences.edit().putLong("sync_last_full_scan_at", value).apply() }
    // 目录巡检有自己的时间点。
    fun lastDirectoryInventoryAt(): Long = preferences.getLong("sync_directory_inventory_at", 0L)
    fun setLastDirectoryInventoryAt(value: Long) { preferences.edit().putLong("sync_directory_inventory_at", value).apply() }
    /**
     * Missing or unparsable JSON gives an empty map rather than an error.
     */
    fun deviceCursors(): Map<String, String> {
        val raw = preferences.getString("sync_device_cursors", null) ?: return emptyMap()
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        return buildMap {
            // Entries with a blank device id or blank cursor are skipped; optString turns a
            // non-string value into its text form.
            json.keys().forEach { deviceId ->
                val cursor = json.optString(deviceId)
                if (deviceId.isNotBlank() && cursor.isNotBlank()) put(deviceId, cursor)
            }
        }
    }
    /**
     * Replaces the whole stored map; an empty map is saved as "{}" rather than removing the key.
     */
    fun setDeviceCursors(value: Map<String, String>) {
        val json = JSONObject()
        value.forEach { (deviceId, cursor) -> json.put(deviceId, cursor) }
        preferences.edit().putString("sync_device_cursors", json.toString()).apply()
    }
    // 这些设备本轮曾读取/验证失败，需要重试。
    fun retryDeviceIds(): Set<String> {
        // A missing or unparsable array gives an empty set, and blank entries are dropped.
        val raw = preferences.getString("sync_retry_device_ids", null) ?: return emptySet()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptySet()
        return buildSet { for (index in 0 until array.length()) array.optString(index).takeIf { it.isNotBlank() }?.let(::add) }
    }
    fun setRetryDeviceIds(value: Set<String>) {
        val array = JSONArray()
        // Sorting keeps the stored JSON identical for equal sets, whatever their iteration order.
        value.sorted().forEach(array::put)
        preferences.edit().putString("sync_retry_device_ids", array.toString()).apply()
    }
    /**
     * A record counts as pending only with a positive updatedAt; a missing, zero or negative
     * value, or unparsable JSON, reads back as no pending publish.
     */
    internal fun pendingHeadPublish(): PendingHeadPublish? {
        val raw = preferences.getString("sync_pending_head_publish", null) ?: return null
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val updatedAt = json.optLong("updatedAt", 0L)
        if (updatedAt <= 0L) return null
        return PendingHeadPublish(
            revision = json.optString("revision").takeIf { it.isNotBlank() },
            updatedAt = updatedAt,
            // 缺省按普通头处理。
            snapshot = json.optBoolean("snapshot", false),
        )
    }
    /**
     * Passing null removes the record. A value whose updatedAt is zero or less is still written
     * but reads back as null.
     */
    internal fun setPendingHeadPublish(value: PendingHeadPublish?) {
        if (value == null) {
            preferences.edit().remove("sync_pending_head_publish").apply()
            return
        }
        val json = JSONObject().apply {
            // The revision is omitted when null and snapshot is written only when true, matching
            // the defaults the reader applies.
            value.revision?.let { put("revision", it) }
            put("updatedAt", value.updatedAt)
            if (value.snapshot) put("snapshot", true)
        }
        preferences.edit().putString("sync_pending_head_publish", json.toString()).apply()
    }
    /**
     * Zero means no cooldown is recorded.
     */
    fun syncCooldownUntil(): Long = preferences.getLong("sync_cooldown_until", 0L)
    fun setSyncCooldownUntil(value: Long) { preferences.edit().putLong("sync_cooldown_until", value).apply() }

    /**
     * An empty string means no remote head event id has been recorded.
     */
    fun remoteSyncHeadEventId(): String = preferences.getString("remote_sync_head_event_id", "").orEmpty()
    fun setRemoteSyncHeadEventId(value: String) {
        preferences.edit().putString("remote_sync_head_event_id", value).apply()
    }
    fun remoteSyncHeadCheckedAt(): Long = preferences.getLong("remote_sync_head_checked_at", 0L)
    fun setRemoteSyncHeadCheckedAt(value: Long) { preferences.edit().putLong("remote_sync_head_checked_at", value).apply() }

    /**
     * Auto sync defaults to off and is also forced off by both sync reset paths.
     */
    fun autoSyncEnabled(): Boolean = preferences.getBoolean("webdav_auto_sync", false)
    fun setAutoSyncEnabled(value: Boolean) { preferences.edit().putBoolean("webdav_auto_sync", value).apply() }
    fun lastAssetVerificationAt(): Long = preferences.getLong("webdav_asset_verification_at", 0L)
    fun setLastAssetVerificationAt(value: Long) { preferences.edit().putLong("webdav_asset_verification_at", value).apply() }
    /**
     * An empty cursor is returned when none is stored.
     */
    fun assetVerificationCursor(): String = preferences.getString("webdav_asset_verification_cursor", "").orEmpty()
    fun setAssetVerificationCursor(value: String) { preferences.edit().putString("webdav_asset_verification_cursor", value).apply() }

    /**
     * Account fields default to empty strings or zero, except theme access, which defaults to
     * "locked".
     */
    fun accountAccessToken(): String = preferences.getString("account_access_token", "").orEmpty()
    fun accountEmail(): String = preferences.getString("account_email", "").orEmpty()
    fun accountExpiresAt(): Long = preferences.getLong("account_expires_at", 0L)
    fun accountEntitlementId(): String = preferences.getString("account_entitlement_id", "").orEmpty()
    fun accountPublicKeyPem(): String = preferences.getString("account_public_key_pem", "").orEmpty()
    fun accountDeviceId(): String = preferences.getString("account_device_id", "").orEmpty()
    fun accountThemeAccess(): String = preferences.getString("account_theme_access", "locked").orEmpty()
    fun accountThemeCheckedAt(): Long = preferences.getLong("account_theme_checked_at", 0L)
    fun accountTrialStartedAt(): Long = preferences.getLong("account_trial_started_at", 0L)
    fun accountLastProfileJson(): String = preferences.getString("account_last_profile", "").orEmpty()
    /**
     * Token, email, expiry and entitlement are written in one edit, so they are replaced together.
     */
    fun saveAccountSession(token: String, email: String, expiresAt: Long, entitlementId: String) {
        preferences.edit()
            .putString("account_access_token", token)
            .putString("account_email", email)
            .putLong("account_expires_at", expiresAt)
            .putString("account_entitlement_id", entitlementId)
            .apply()
    }
    /**
     * The account device id here is stored apart from the locally generated sync device id.
     */
    fun saveAccountDevice(deviceId: String, publicKeyPem: String) {
        preferences.edit()
            .putString("account_device_id", deviceId)
            .putString("account_public_key_pem", publicKeyPem)
            .apply()
    }
    /**
     * The check time defaults to the current clock, so callers only pass it to record an earlier
     * or later time.
     */
    fun saveThemeAccess(value: String, checkedAt: Long = System.currentTimeMillis()) {
        preferences.edit()
            .putString("account_theme_access", value)
            .putLong("account_theme_checked_at", checkedAt)
            .apply()
    }
    fun saveTrialStartedAt(value: Long) { preferences.edit().putLong("account_trial_started_at", value).apply() }
    fun saveAccountProfileJson(value: String) { preferences.edit().putString("account_last_profile", value).apply() }
    /**
     * Removes the session, device, theme access and profile keys in one edit, while the trial
     * start time and all display settings remain.
     */
    fun clearAccountSession() {
        preferences.edit()
            .remove("account_access_token")
            .remove("account_email")
            .remove("account_expires_at")
            .remove("account_entitlement_id")
            .remove("account_public_key_pem")
            .remove("account_device_id")
            .remove("account_theme_access")
            .remove("account_theme_checked_at")
            .remove("account_last_profile")
            .apply()
    }

    /**
     * Theme defaults are "teal" and "system" when nothing is stored.
     */
    fun themePalette(): String = preferences.getString("theme_palette", "teal").orEmpty()
    fun themeMode(): String = preferences.getString("theme_mode", "system").orEmpty()
    fun setThemePalette(value: String) { preferences.edit().putString("theme_palette", value).apply() }
    fun setThemeMode(value: String) { preferences.edit().putString("theme_mode", value).apply() }

    /**
     * Reader defaults are a font size of 17 and a line height of 1.75.
     */
    fun readerFontSize(): Float = preferences.getFloat("reader_font_size", 17f)
    fun setReaderFontSize(value: Float) { preferences.edit().putFloat("reader_font_size", value).apply() }
    fun readerLineHeight(): Float = preferences.getFloat("reader_line_height", 1.75f)
    fun setReaderLineHeight(value: Float) { preferences.edit().putFloat("reader_line_height", value).apply() }
    /**
     * An absent key gives 0.75. Stored values 0.65, 1.0 and 1.4 read back as 0.4, 0.75 and 1.2 by
     * exact float match, and any other value passes through unchanged, so storing 1.0 reads back
     * as 0.75.
     */
    fun readerParagraphSpacing(): Float = if (!preferences.contains("reader_paragraph_spacing")) 0.75f else when (val value = preferences.getFloat("reader_paragraph_spacing", 0.75f)) {
        0.65f -> 0.4f
        1.0f -> 0.75f
        1.4f -> 1.2f
        else -> value
    }
    fun setReaderParagraphSpacing(value: Float) { preferences.edit().putFloat("reader_paragraph_spacing", value).apply() }
    /**
     * An absent key gives 820. A stored 760 reads back as 820 and a stored 0 as 960, and any other
     * value passes through, so setReaderWidth(0) reads back as 960.
     */
    fun readerWidth(): Int = if (!preferences.contains("reader_width")) 820 else when (val value = preferences.getInt("reader_width", 820)) {
        760 -> 820
        0 -> 960
        else -> value
    }
    fun setReaderWidth(value: Int) { preferences.edit().putInt("reader_width", value).apply() }

    /**
     * Both list and status bar options default to false.
     */
    fun compactContentList(): Boolean = preferences.getBoolean("compact_content_list", false)
    fun setCompactContentList(value: Boolean) { preferences.edit().putBoolean("compact_content_list", value).apply() }
    fun immersiveStatusBar(): Boolean = preferences.getBoolean("immersive_status_bar", false)
    fun setImmersiveStatusBar(value: Boolean) { preferences.edit().putBoolean("immersive_status_bar", value).apply() }

    /**
     * Font families default to "system".
     */
    fun readerFontFamily(): String = preferences.getString("reader_font_family", "system").orEmpty()
    fun setReaderFontFamily(value: String) { preferences.edit().putString("reader_font_family", value).apply() }
    fun uiFontFamily(): String = preferences.getString("ui_font_family", "system").orEmpty()
    fun setUiFontFamily(value: String) { preferences.edit().putString("ui_font_family", value).apply() }
    fun readerImportedFontId(): String = preferences.getString("reader_imported_font_id", "").orEmpty()
    fun readerImportedFontName(): String = preferences.getString("reader_imported_font_name", "").orEmpty()
    /**
     * Id and name are written in one edit, so the two getters stay paired.
     */
    fun saveReaderImportedFont(id: String, name: String) { preferences.edit().putString("reader_imported_font_id", id).putString("reader_imported_font_name", name).apply() }
}

/**
 * Trims both parts and every trailing slash from the URL, then joins them with a newline; a base
 * URL " dav/root// " and username " bob " give "dav/root" and "bob" on separate lines.
 */
internal fun webDavSyncTargetId(baseUrl: String, username: String): String {
    return "${baseUrl.trim().trimEnd('/')}\n${username.trim()}"
}
