package com.dorralin.moji.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.xml.parsers.DocumentBuilderFactory

const val ASSET_UPLOAD_BUDGET_MS = 600_000L
const val ASSET_VERIFICATION_INTERVAL_MS = 86_400_000L
const val ASSET_VERIFICATION_PAGE_SIZE = 32
const val CHANGE_PACKET_RETENTION_MS = 7_776_000_000L
const val DIRECTORY_INVENTORY_INTERVAL_MS = 900_000L
const val MAX_ASSETS_PER_SYNC = 64
const val MAX_ASSET_VERIFICATIONS_PER_SYNC = 128
private const val MAX_FUTURE_SKEW_MS = 315_360_000_000L
const val MAX_LIST_ENTRIES = 10_000
const val MAX_LIST_PAGES = 20
const val MAX_PACKET_FAILURES = 5
const val MAX_REMOTE_ASSET_BYTES = 8_388_608
const val MAX_SYNC_PACKET_BYTES = 20_971_520
const val MAX_SYNC_PACKET_CHANGES = 500
const val MAX_SYNC_SNAPSHOT_BYTES = 536_870_912
const val REMOTE_SNAPSHOT_INTERVAL_MS = 86_400_000L
const val REMOTE_SNAPSHOT_LIMIT = 5
const val REMOTE_SYNC_HEAD_PROBE_INTERVAL_MS = 300_000L
const val SYNC_RATE_LIMIT_COOLDOWN_MS = 1_800_000L
const val UPLOADED_CHANGE_RETENTION_MS = 2_592_000_000L

val SYNC_ENTITY_TYPES: Set<String> = setOf("asset", "category", "tag", "clip", "note", "quickNote", "annotation")
internal val SYNC_DEVICE_ID_RE = Regex("", RegexOption.IGNORE_CASE)
internal val REMOTE_SNAPSHOT_NAME_PATTERN = Regex("", RegexOption.IGNORE_CASE)
private val REMOTE_BACKUP_NAME_PATTERN = Regex(
    "",
    RegexOption.IGNORE_CASE,
)
private val INTERNAL_SYNC_ID_PATTERNS = listOf(Regex(""), Regex(""), Regex(""))
private val SYNC_PAYLOAD_EXCLUDED_COLUMNS = setOf("notebook", "status")
private val SYNC_BOOLEAN_FIELDS = setOf("starred", "pinned")
internal val SYNC_ASSET_MIME_BY_EXT = mapOf(
    "jpg" to setOf("image/jpeg"),
    "png" to setOf("image/png"),
    "gif" to setOf("image/gif"),
    "" to setOf(""),
    "bmp" to setOf("image/bmp"),
    "ico" to setOf("image/x-icon", "image/vnd.microsoft.icon"),
    "avif" to setOf("image/avif"),
)

fun validVersionVector(value: JSONObject, packetDeviceId: String): Boolean {
    val keys = value.keys().asSequence().toList()
    return keys.size in 1..50 &&
        keys.all { SYNC_DEVICE_ID_RE.matches(it) && value.optInt(it, 0) in 1..Int.MAX_VALUE } &&
        value.optInt(packetDeviceId, 0) in 1..Int.MAX_VALUE
}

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

internal fun Throwable.causedByRateLimit(): Boolean =
    generateSequence(this) { it.cause }.any { it is WebDavRateLimitException }

fun shouldRejectSnapshotPublish(remotePublishedAt: Long?, candidatePublishedAt: Long): Boolean =
    remotePublishedAt != null && remotePublishedAt > 0 && candidatePublishedAt <= remotePublishedAt

fun shouldRestoreRemoteSnapshot(
    snapshotStatus: Int,
    syncInitialized: Boolean,
    lastSyncAt: Long,
    manifest: RemoteManifest?,
): Boolean = snapshotStatus in 200..299 &&
    (!syncInitialized || (manifest != null && lastSyncAt > 0 && lastSyncAt < manifest.packetRetentionCutoff))

fun isSnapshotPublishDue(snapshotStatus: Int, manifest: RemoteManifest?, now: Long): Boolean =
    snapshotStatus == 404 || manifest == null || now - manifest.snapshotPublishedAt >= REMOTE_SNAPSHOT_INTERVAL_MS

fun isMissingVersionedSnapshot(manifest: RemoteManifest?, snapshotStatus: Int): Boolean =
    manifest?.snapshotName != null && snapshotStatus == 404

fun packetCreatedAtFromName(name: String): Long? =
    Regex("").find(name)?.groupValues?.get(1)?.toLongOrNull()

fun selectRemoteBackupsToDelete(names: List<String>, limit: Int = REMOTE_SNAPSHOT_LIMIT): List<String> =
    names
        .filter { REMOTE_BACKUP_NAME_PATTERN.matches(it) }
        .sortedDescending()
        .drop(limit)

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

fun remoteBackupName(timestamp: Long, suffix: String = java.util.UUID.randomUUID().toString().substring(0, 6)): String {
    val formatter = SimpleDateFormat("", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    return "${formatter.format(Date(timestamp))}-${suffix}.sqlite"
}

internal fun remoteFileName(url: String): String? =
    runCatching { java.net.URI(url).path.substringAfterLast('/') }
        .getOrNull()
        ?.takeIf { it.isNotBlank() && it != "/" }

fun validateWebDavBaseUrl(value: String) {
    val parsed = value.trim().toHttpUrlOrNull() ?: throw IllegalArgumentException("")
    require(parsed.scheme.lowercase(java.util.Locale.ROOT).let { it == "http" || it == "https" }) { "WebDAV 地址必须使用 HTTP 或 HTTPS" }
    require(parsed.host.trim(*charArrayOf()).lowercase(java.util.Locale.ROOT).isNotBlank()) { "" }
    val authority = parsed.toString().substringAfter("://").substringBefore("/")
    require('@' !in authority) { "" }
    require(parsed.username.isEmpty() && parsed.password.isEmpty()) { "" }
}

fun packetFailureCountAfterManualRetry(): Int =
    (MAX_PACKET_FAILURES - 1).coerceAtLeast(0)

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

fun classifyPacketFailure(error: Throwable): PacketFailureDisposition {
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

fun shouldUsePutFallbackAfterMove(statusCode: Int): Boolean =
    statusCode in setOf(400, 403, 405, 409, 501)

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

fun canonicalWebDavUrl(value: String): String =
    value.trim().toHttpUrlOrNull()
        ?.toString()
        ?: throw IllegalArgumentException("")

fun resolveUrl(base: String, value: String): String {
    val parsed = base.trim().toHttpUrlOrNull() ?: throw IllegalArgumentException("")
    return parsed.resolve(value)?.toString() ?: throw IllegalArgumentException("")
}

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

private fun nextLinkEffectivePort(uri: java.net.URI): Int =
    when {
        uri.port >= 0 -> uri.port
        uri.scheme.equals("https", ignoreCase = true) -> 443
        else -> 80
    }

private fun decodeDavSegment(value: String): String =
    try {
        java.net.URLDecoder.decode(value.replace("+", ""), StandardCharsets.UTF_8.name())
    } catch (error: IllegalArgumentException) {
        throw IllegalArgumentException("WebDAV path contains invalid percent encoding", error)
    }

private fun normalizeDavPath(path: String): List<String> {
    require(!path.contains('\\')) { "WebDAV path contains a backslash" }
    return path.split(*charArrayOf()).mapNotNull { raw ->
        if (raw.isEmpty()) return@mapNotNull null
        val segment = decodeDavSegment(raw)
        require(segment != "." && segment != ".." && '/' !in segment && '\\' !in segment) { "WebDAV path contains a traversal segment" }
        segment
    }
}

fun isDavPathWithinDirectory(targetPath: String, directoryPath: String): Boolean {
    val target = normalizeDavPath(targetPath)
    val directory = normalizeDavPath(directoryPath)
    return target.size >= directory.size && directory.indices.all { target[it] == directory[it] }
}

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

internal fun packetNameFromUrl(url: String): String? =
    runCatching { java.net.URI(url).path.substringAfterLast('/') }
        .getOrNull()
        ?.removeSuffix(".json")
        ?.let { Regex("").matchEntire(it)?.groupValues?.get(1)?.takeIf(String::isNotBlank) }

internal fun DocumentBuilderFactory.setFeatureIfSupported(name: String, value: Boolean) {
    runCatching { setFeature(name, value) }
}

fun createPacketWithinLimit(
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

internal fun readState(database: SQLiteDatabase, entityType: String, entityId: String): SyncState? =
    database.query("sync_object_state", null, "entityType = ? AND entityId = ?", arrayOf(entityType, entityId), null, null, null, "1").use { cursor ->
        if (!cursor.moveToFirst()) return@use null
        val operation = cursor.getString(cursor.getColumnIndexOrThrow("operation"))
        var payload = cursor.getColumnIndex("payload").takeIf { !cursor.isNull(it) }?.let(cursor::getString)
        val contentHash = cursor.getColumnIndex("contentHash").takeIf { !cursor.isNull(it) }?.let(cursor::getString)
        if (payload == null && operation == "upsert") payload = sourcePayload(database, entityType, entityId)
        SyncState(entityType, entityId, operation, payload, cursor.getLong(cursor.getColumnIndexOrThrow("modifiedAt")), cursor.getString(cursor.getColumnIndexOrThrow("sourceDevice")), cursor.getString(cursor.getColumnIndexOrThrow("versionVector")).toVersionVector(), contentHash)
    }

fun isSyncPayloadColumnIncluded(entityType: String, column: String): Boolean =
    column !in SYNC_PAYLOAD_EXCLUDED_COLUMNS

fun shouldSkipSyncUpsert(previousOperation: String?, previousHash: String?, contentHash: String): Boolean =
    previousOperation == "upsert" && previousHash == contentHash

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
        if (tag.isBlank() || tag != tag.trim() || tag.length > maxTagLength) return false
    }
    return true
}

fun syncPayloadsEquivalent(left: JSONObject, right: JSONObject): Boolean =
    canonicalSyncPayloadJson(left) == canonicalSyncPayloadJson(right)

fun canonicalSyncPayloadJson(value: JSONObject): String =
    canonicalJson(canonicalSyncPayload(value))

/**
 * 比较前移除标签与本地专属列，并把布尔字段统一为 JSON 布尔值。
 */
private fun canonicalSyncPayload(value: JSONObject): JSONObject = JSONObject(value.toString()).apply {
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
        ids("clips", "").forEach { add("clip" to it) }
        ids("notes", "").forEach { add("note" to it) }
        ids("quick_notes", "").forEach { add("quickNote" to it) }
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

internal fun sourcePayload(db: SQLiteDatabase, entityType: String, entityId: String): String? {
    if (entityType == "asset") {
        return db.query("assets", arrayOf("hash", "mime", "", "size"), "hash = ?", arrayOf(entityId), null, null, null, "1").use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                val payload = JSONObject()
                payload.put("hash", cursor.getString(0))
                payload.put("mime", cursor.getString(1))
                payload.put("", cursor.getString(2))
                payload.put("size", cursor.getLong(3))
                payload.toString()
            }
        }
    }
    val (table, keyColumn) = when (entityType) {
        "clip" -> "clips" to ""
        "note" -> "notes" to ""
        "quickNote" -> "quick_notes" to ""
        "annotation" -> "annotations" to ""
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
        if (entityType == "clip" || entityType == "note") {
            payload.put("starred", payload.optLong("starred") != 0L)
        }
        if (entityType == "quickNote") {
            payload.put("pinned", payload.optLong("pinned") != 0L)
        }
        payload.toString()
    }
}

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

fun resolveConflictWithWinner(local: SyncState?, remote: SyncState): SyncConflictResolution {
    if (local == null) return SyncConflictResolution(remote, SyncConflictWinner.REMOTE, false)
    if (local.entityType == "asset" && local.operation == "upsert" && remote.operation == "upsert" &&
        local.payload != remote.payload
    ) {
        val localAsset = JSONObject(local.payload ?: "{}")
        val remoteAsset = JSONObject(remote.payload ?: "{}")
        require(
            !assetMetadataConflicts(
                localAsset.optString("mime"),
                localAsset.optString(""),
                localAsset.optLong("size"),
                remoteAsset.optString("mime"),
                remoteAsset.optString(""),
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
    val winner = if (remoteWins) remote else local
    val loser = if (remoteWins) local else remote
    val mergedVector = winner.versionVector.merge(loser.versionVector)
    val winnerPayload = winner.payload
    val loserPayload = loser.payload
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

internal fun normalizeDeviceName(value: String): String =
    Regex("").replace(Regex("").replace(value, " "), " ").trim().take(80)

private fun conflictDeviceLabel(name: String, deviceId: String): String {
    val normalized = normalizeDeviceName(name)
    if (normalized.isNotEmpty()) return normalized
    val shortId = Regex("").replace(deviceId, "").take(12)
    return if (shortId.isNotEmpty()) "" + shortId else ""
}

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
    values.put("", note.id)
    values.put("title", note.title)
    values.put("body", note.body)
    values.put("notebook", "")
    values.put("tags", note.tags.toJson())
    values.put("category", note.category)
    values.put("createdAt", note.createdAt)
    values.put("updatedAt", note.updatedAt)
    values.put("starred", 0)
    values.putNull("")
    values.putNull("deletedAt")
    db.insertWithOnConflict("notes", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    return note
}

internal fun sanitizeSyncedContent(state: SyncState): SyncState {
    val payload = state.payload
    if (state.operation != "upsert" || payload == null || state.entityType !in setOf("clip", "note")) return state
    val json = JSONObject(payload)
    val field = if (state.entityType == "clip") "content" else "body"
    val baseUrl = if (state.entityType == "clip") json.optString("url") else ""
    json.put(field, ContentHtmlSanitizer.sanitize(json.optString(field), baseUrl, state.entityType == "note"))
    return state.copy(payload = json.toString())
}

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

private fun Map<String, Int>.merge(other: Map<String, Int>): Map<String, Int> =
    (keys + other.keys).associateWith { maxOf(this[it] ?: 0, other[it] ?: 0) }

internal fun Map<String, Int>.toJsonObject(): JSONObject =
    JSONObject().also { json -> forEach(json::put) }

private fun JSONObject.toVersionVector(): Map<String, Int> =
    keys().asSequence().associateWith { optInt(it) }.filterValues { it > 0 }

private fun String.toVersionVector(): Map<String, Int> =
    runCatching { JSONObject(this).toVersionVector() }.getOrDefault(emptyMap())

private fun JSONObject.putOptional(key: String, value: Any?) {
    if (value != null) put(key, value)
}

private fun QuickNote.toPayload(): JSONObject {
    val payload = JSONObject()
    payload.put("", id)
    payload.put("content", content)
    payload.put("createdAt", createdAt)
    payload.put("updatedAt", updatedAt)
    payload.put("pinned", pinned)
    payload.put("tags", JSONArray(normalizeQuickNoteTags(tags)))
    contentHtml?.trim()?.takeIf { it.isNotEmpty() }?.let { payload.put("contentHtml", it) }
    payload.putOptional("deletedAt", deletedAt)
    return payload
}

private fun Note.toPayload(): JSONObject {
    val payload = JSONObject()
    payload.put("", id)
    payload.put("title", title)
    payload.put("body", body)
    payload.put("tags", JSONArray(tags))
    payload.putOptional("category", category)
    payload.put("createdAt", createdAt)
    payload.put("updatedAt", updatedAt)
    payload.put("starred", starred)
    payload.putOptional("", ord)
    payload.putOptional("deletedAt", deletedAt)
    return payload
}

private fun Clip.toPayload(): JSONObject {
    val payload = JSONObject()
    payload.put("", id)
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
    payload.putOptional("", ord)
    payload.putOptional("deletedAt", deletedAt)
    return payload
}

private fun AnnotationRecord.toPayload(): JSONObject {
    val payload = JSONObject()
    payload.put("", id)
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
    payload.put("", ext)
    payload.put("size", size)
    return payload
}

internal fun JSONObject.clipValues(): ContentValues {
    val values = ContentValues()
    for (key in listOf(
        "", "url", "title", "author", "source", "content", "excerpt", "cover", "favicon", "memo", "tags",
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
    if (has("") && !isNull("")) values.put("", optLong("")) else values.putNull("")
    if (has("deletedAt") && !isNull("deletedAt")) values.put("deletedAt", optLong("deletedAt")) else values.putNull("deletedAt")
    return values
}

internal fun JSONObject.noteValues(): ContentValues {
    val values = ContentValues()
    values.put("", requiredString(""))
    values.put("title", requiredString("title"))
    values.put("body", requiredString("body"))
    values.put("notebook", "")
    values.put("tags", optJSONArray("tags")?.toString() ?: "[]")
    values.putJsonString("category", opt("category"))
    values.put("createdAt", optLong("createdAt"))
    values.put("updatedAt", optLong("updatedAt"))
    values.put("starred", if (optBoolean("starred")) 1 else 0)
    if (has("") && !isNull("")) values.put("", optLong("")) else values.putNull("")
    if (has("deletedAt") && !isNull("deletedAt")) values.put("deletedAt", optLong("deletedAt")) else values.putNull("deletedAt")
    return values
}

internal fun JSONObject.quickNoteValues(legacyTags: String): ContentValues {
    val values = ContentValues()
    values.put("", requiredString(""))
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

internal fun JSONObject.annotationValues(): ContentValues {
    val values = ContentValues()
    values.put("", requiredString(""))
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

internal fun syncEntityPriority(entityType: String): Int = when (entityType) {
    "asset" -> 0
    "category", "tag" -> 1
    "clip", "note", "quickNote" -> 2
    "annotation" -> 3
    else -> Int.MAX_VALUE
}

private fun JSONObject.requiredString(key: String): String =
    nullableString(key)?.takeIf { it.isNotBlank() } ?: error(key + "")

private fun JSONObject.nullableString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key) else null

private fun ContentValues.putJsonString(key: String, value: Any?) {
    if (value != null && value !== JSONObject.NULL) put(key, value.toString()) else putNull(key)
}

internal fun syncContentHash(value: JSONObject): String =
    contentFingerprint(canonicalJson(value))

// 四路 FNV 风格的 32 位散列，拼接为内容指纹。
private fun contentFingerprint(value: String): String {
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

internal fun mimeFor(ext: String): String = when (ext) {
    "png" -> "image/png"
    "gif" -> "image/gif"
    "webp" -> ""
    "svg" -> "image/svg+xml"
    "bmp" -> "image/bmp"
    else -> "image/jpeg"
}

fun snapshotUrlForManifest(snapshotUrl: String, manifest: RemoteManifest?): String =
    manifest?.snapshotName?.let {
        require(REMOTE_SNAPSHOT_NAME_PATTERN.matches(it)) { "" }
        resolveUrl(snapshotUrl, it)
    } ?: snapshotUrl

fun createRemoteSnapshotName(
    publishedAt: Long,
    suffix: String = java.util.UUID.randomUUID().toString().replace("-", "").take(8).lowercase(Locale.US),
): String {
    require(publishedAt > 0) { "快照发布时间无效" }
    return "$publishedAt-${suffix.lowercase(Locale.US)}.sqlite"
}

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
        require(value != null && Regex("").matches(value)) { "WebDAV 同步清单快照 SHA-256 无效" }
        value.lowercase(Locale.US)
    } else {
        null
    }
    return RemoteManifest(snapshotPublishedAt, packetRetentionCutoff, updatedAt, snapshotName, snapshotBytes, snapshotSha256)
}

fun webDavSha256(bytes: ByteArray): String =
    java.security.MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString(separator = "") { "".format(it) }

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

fun isRemoteAssetSizeAllowed(size: Long): Boolean =
    size in 1..MAX_REMOTE_ASSET_BYTES.toLong()

fun packetFailureReachedQuarantine(failureCount: Int): Boolean =
    failureCount >= MAX_PACKET_FAILURES

fun requiresSnapshotRestoreConfirmation(
    needsRestore: Boolean,
    localEmpty: Boolean,
    allowSnapshotOverwrite: Boolean,
): Boolean = needsRestore && !localEmpty && !allowSnapshotOverwrite

fun validModifiedAt(value: Long, now: Long = System.currentTimeMillis()): Boolean =
    value > 0 && value <= now + MAX_FUTURE_SKEW_MS
