package com.dorralin.moji.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal class WebDavSync(private val database: MojiDatabase) {

    /**
     * Fails by throwing through require or error, and may rewrite the change's payload in place.
     */
    private fun validateChange(change: JSONObject, packetDeviceId: String) {
        val entityType = change.optString("entityType")
        val entityId = change.optString("entityId")
        val operation = change.optString("operation")
        require(entityType in SYNC_ENTITY_TYPES) { "同步对象类型无效" }
        require(entityId.isNotBlank() && entityId.length <= 500) { "同步对象标识无效" }
        require(operation == "upsert" || operation == "delete") { "同步对象操作无效" }
        require(change.optLong("seq") > 0 && validModifiedAt(change.optLong("modifiedAt"))) { "同步对象版本无效" }
        // Each change must name the same device as its packet, so a packet cannot carry changes on
        // behalf of another device.
        require(change.optString("sourceDevice") == packetDeviceId) { "同步对象来源设备不一致" }
        val vector = change.optJSONObject("versionVector") ?: error("同步对象版本向量缺失")
        require(validVersionVector(vector, packetDeviceId)) { "同步对象版本向量无效" }
        if (operation == "delete") {
            // A delete must carry no payload and skips all content checks below.
            require(change.isNull("payload")) { "删除变更不应包含内容" }
            return
        }
        val payloadText = change.optString("payload", "")
        // 10_485_760 bytes is 10 × 1024 × 1024, measured as UTF-8, not as characters.
        require(payloadText.isNotBlank() && payloadText.toByteArray(Charsets.UTF_8).size <= 10_485_760) { "同步对象内容无效" }
        val payload = runCatching { JSONObject(payloadText) }.getOrElse { error("同步对象内容不是有效 JSON") }
        // For notes, clips and quick notes the tags are normalized and written back into the
        // change's payload, so later steps see the cleaned list rather than the raw one.
        if (entityType == "quickNote" || entityType == "note" || entityType == "clip") {
            // Quick notes allow at most 8 tags of 20 characters each, while notes and clips allow
            // 500 tags of 100 characters.
            val maxTags = if (entityType == "quickNote") 8 else 500
            val maxLength = if (entityType == "quickNote") 20 else 100
            val normalizedTags = normalizeIncomingSyncTags(payload.opt("tags"), maxTags, maxLength) ?: error("同步对象标签无效")
            val finalTags = if (entityType == "quickNote") normalizeQuickNoteTags(normalizedTags) else normalizedTags
            payload.put("tags", JSONArray(finalTags))
            change.put("payload", payload.toString())
        }
        if (entityType == "asset") {
            val ext = payload.optString("ext").lowercase(Locale.ROOT)
            val mime = payload.optString("mime").lowercase(Locale.ROOT).substringBefore(';')
            val allowedMimes = SYNC_ASSET_MIME_BY_EXT[ext].orEmpty()
            // The asset key is the content hash: 64 hex characters that must equal the payload
            // hash. The MIME parameters are dropped first, so "image/png; q=1" is checked as
            // "image/png".
            require(payload.optString("hash") == entityId && entityId.matches(Regex("^[a-f0-9]{64}$", RegexOption.IGNORE_CASE)) && mime in allowedMimes && isRemoteAssetSizeAllowed(payload.optLong("size"))) { "图片资源元数据无效" }
        } else if (entityType != "category" && entityType != "tag") {
            require(payload.optString("id") == entityId) { "同步对象内容与标识不一致" }
        }
        when (entityType) {
            "annotation" -> require(payload.optString("clipId").let { it.isNotBlank() && it.length <= 500 } && payload.optString("quote").length <= 100_000 && payload.optString("color").isNotBlank()) { "批注对象内容无效" }
            "clip" -> require(payload.opt("url") is String && payload.optString("url").length <= 4000 && payload.opt("title") is String && payload.optString("title").length <= 1000 && payload.opt("content") is String && payload.optString("content").toByteArray(Charsets.UTF_8).size <= 10_485_760 && validSyncTags(payload.optJSONArray("tags"))) { "剪藏对象内容无效" }
            "note" -> require(payload.opt("title") is String && payload.opt("body") is String && payload.optString("title").length <= 1000 && payload.optString("body").toByteArray(Charsets.UTF_8).size <= 10_485_760 && validSyncTags(payload.optJSONArray("tags"))) { "笔记对象内容无效" }
            "quickNote" -> require(
                payload.opt("content") is String &&
                    payload.optString("content").length <= 200_000 &&
                    (!payload.has("contentHtml") || payload.isNull("contentHtml") || (payload.opt("contentHtml") is String && payload.optString("contentHtml").length <= 200_000)) &&
                    validSyncTags(payload.optJSONArray("tags"), 8, 20) &&
                    payload.optLong("createdAt") > 0 &&
                    payload.optLong("updatedAt") > 0
            ) { "小记对象内容无效" }
            "category", "tag" -> require(payload.optString("name") == entityId && entityId.length <= 100 && payload.optLong("createdAt") > 0) { "分类名称无效" }
        }
    }

    private fun applyObject(db: SQLiteDatabase, change: SyncState) {
        if (change.operation == "delete") {
            if (change.entityType == "clip") {
                // Annotations are removed by clipId along with their clip, so deleting a clip
                // leaves no orphaned annotations.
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
            "clip" -> db.insertWithOnConflict("clips", null, clipValues(payload), SQLiteDatabase.CONFLICT_REPLACE)
            "note" -> db.insertWithOnConflict("notes", null, noteValues(payload), SQLiteDatabase.CONFLICT_REPLACE)
            "quickNote" -> {
                // The locally stored tags are passed along when the quick note row is rebuilt.
                val currentTags = db.query("quick_notes", arrayOf("tags"), "id = ?", arrayOf(change.entityId), null, null, null, "1").use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else "[]"
                }
                db.insertWithOnConflict("quick_notes", null, quickNoteValues(payload, currentTags), SQLiteDatabase.CONFLICT_REPLACE)
            }
            "annotation" -> db.insertWithOnConflict("annotations", null, annotationValues(payload), SQLiteDatabase.CONFLICT_REPLACE)
            "category" -> db.insertWithOnConflict("categories", null, ContentValues().apply { put("name", payload.getString("name")); put("createdAt", payload.optLong("createdAt", change.modifiedAt)) }, SQLiteDatabase.CONFLICT_IGNORE)
            "tag" -> db.insertWithOnConflict("tags", null, ContentValues().apply { put("name", payload.getString("name")); put("createdAt", payload.optLong("createdAt", change.modifiedAt)) }, SQLiteDatabase.CONFLICT_IGNORE)
            "asset" -> db.insertWithOnConflict("assets", null, ContentValues().apply {
                put("hash", payload.getString("hash"))
                put("mime", payload.getString("mime"))
                put("ext", payload.getString("ext"))
                put("size", payload.getLong("size"))
                // Both timestamps come from the change, not from the local clock.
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
                        // Null or blank device ids are skipped, so they never count as
                        // quarantined.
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

    private fun recordPacketFailure(packetId: String, deviceId: String, message: String): Int {
        // A packet with no failure row starts at 1. The row is replaced wholesale, so deviceId and
        // lastError reflect only the latest failure.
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

}
