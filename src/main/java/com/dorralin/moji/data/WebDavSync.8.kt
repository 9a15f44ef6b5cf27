package com.dorralin.moji.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.json.JSONArray
import org.json.JSONObject

class WebDavSync(
    private val preferences: SecurePreferences,
    private val assetStore: ContentAssetStore,
    private val journal: SyncJournal
) {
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
        // All changes, the asset rebuilds and the applied-packet record commit together, so a
        // failure part-way leaves no partial packet applied.
        writable.beginTransaction()
        try {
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
                    // The position is 1-based in the sorted order, not the packet's array order.
                    // Throwing here rolls back every change already applied from this packet.
                    throw IllegalStateException("第 ${index + 1} 条变更解析失败（$entityType / $entityId）：$reason", throwable)
                }
                if (
                    incoming.entityType == "annotation" &&
                    incoming.operation == "upsert" &&
                    incoming.payload != null
                ) {
                    val clipId = JSONObject(incoming.payload).optString("clipId")
                    val parent = readState(writable, "clip", clipId)
                    // On equal timestamps the delete also wins when its sourceDevice sorts at or
                    // after the incoming one, so a tie never revives an annotation.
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
                val conflict = resolveConflictWithWinner(current, incoming)
                val incomingSanitized = sanitizeSyncedContent(conflict.state)
                val preservedConflict = preserveConcurrentConflict(
                    writable = writable,
                    current = current,
                    incoming = incoming,
                    sanitized = incomingSanitized,
                    winner = conflict.winner,
                    concurrent = conflict.concurrent,
                    remoteDeviceId = packetDevice,
                    localDeviceId = preferences.deviceName()
                )
                // The conflict snapshot is kept even when the change below turns out to be
                // identical or is skipped.
                preservedConflict?.let(replayedSnapshots::add)
                if (current?.sameAs(incomingSanitized) == true) return@forEachIndexed

                if (incomingSanitized.entityType == "asset" && incomingSanitized.operation == "delete") {
                    // 资源的删除记录不在此应用。
                    return@forEachIndexed
                }

                applyObject(writable, incomingSanitized)
                writeState(writable, incomingSanitized)

                when (incomingSanitized.entityType) {
                    "clip" -> changedClipIds.add(incomingSanitized.entityId)
                    "note" -> changedNoteIds.add(incomingSanitized.entityId)
                    "asset" -> changedAssets.add(incomingSanitized.entityId)
                }
            }

            // An asset change marks every clip or note whose text contains the asset id. COALESCE
            // makes NULL columns count as no match.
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
            // CONFLICT_IGNORE keeps an existing row for this packet, including its first
            // appliedAt.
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
        // This is reached only after a successful commit, so conflict snapshots are never
        // journaled for a rolled-back packet.
        replayedSnapshots.forEach(journal::recordNote)
    }

    private fun validatePacket(packet: JSONObject) {
        require(packet.optInt("protocol", -1) == 2) { "不支持的同步协议版本" }
        val packetId = packet.optString("packetId")
        val deviceId = packet.optString("deviceId")
        // The packet id must be 16 to 160 hex digits or hyphens, in either case.
        require(packetId.matches(Regex("^[a-f0-9-]{16,160}$", RegexOption.IGNORE_CASE))) { "同步包标识无效" }
        require(deviceId.matches(Regex("^[a-f0-9-]{16,64}$", RegexOption.IGNORE_CASE))) { "同步设备标识无效" }
        val createdAt = packet.optLong("createdAt")
        // The upper bound is about ten years ahead: 10 × 365 × 24 × 60 × 60 × 1000 =
        // 315,360,000,000 ms, computed in Long.
        require(createdAt > 0L && createdAt <= System.currentTimeMillis() + 10 * 365 * 24 * 60L * 60L * 1000L) { "同步包时间无效" }
        val normalizedDeviceName = packet.optString("deviceName")
        // The name must already be in normalized form. It is rejected, not rewritten.
        require(normalizedDeviceName == normalizeDeviceName(normalizedDeviceName)) { "同步设备名称无效" }
        val fromSeq = packet.optLong("fromSeq")
        val toSeq = packet.optLong("toSeq")
        require(fromSeq > 0 && toSeq >= fromSeq) { "同步包序号无效" }
        val changes = packet.optJSONArray("changes") ?: error("同步包缺少变更内容")
        val count = changes.length()
        // An empty packet, or one with more than 500 changes, is rejected.
        require(count in 1 until 501) { "同步包变更数量无效" }
        for (index in 0 until count) {
            val change = changes.optJSONObject(index) ?: error("同步变更格式无效")
            // Each change is checked against the packet's own device id.
            validateChange(change, deviceId)
        }
    }

}
