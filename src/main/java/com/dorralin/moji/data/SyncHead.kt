/*
 * Reads, merges and writes the remote sync head, a protocol-2 JSON record of an event id, a
 * timestamp and per-device revision summaries. parseRemoteSyncHead and buildMergedSyncHead are the
 * read and write halves of one format. Device heads parsed from file names are folded into a head
 * by mergeRemoteDeviceHeads. planPacketScan compares a head's device revisions with local cursors
 * to choose which devices to scan.
 */
package com.dorralin.moji.data

import org.json.JSONObject
import java.util.UUID

/**
 * Device ids allow 1 to 80 characters and revisions 8 to 160, drawn from letters, digits and . _ :
 * -, in either case.
 */
private val DEVICE_KEY_PATTERN = Regex("^[a-z0-9._:-]{1,80}$", RegexOption.IGNORE_CASE)
private val REVISION_PATTERN = Regex("^[a-z0-9._:-]{8,160}$", RegexOption.IGNORE_CASE)

fun shouldRetryConditionalWrite(status: Int?): Boolean {
    // 412 is HTTP Precondition Failed, the status for a conditional write whose ETag no longer
    // matches.
    return status == 412
}

// Weak ETags are not usable for conditional writes.
fun normalizeConditionalETag(value: String?): String? {
    val etag = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return etag.takeUnless { it.startsWith("W/", ignoreCase = true) }
}

// Parses a device head file name of the form "<deviceId>@<revision>.json".
fun parseRemoteDeviceHeadName(name: String): RemoteDeviceSyncHead? {
    val baseName = name.removeSuffix(".json").removeSuffix(".JSON")
    val separator = baseName.indexOf('@')
    if (separator <= 0 || baseName.indexOf('@', startIndex = separator + 1) >= 0) return null
    val deviceId = baseName.substring(0, separator)
    val revision = baseName.substring(separator + 1)
    if (!DEVICE_KEY_PATTERN.matches(deviceId) || !REVISION_PATTERN.matches(revision)) return null
    return RemoteDeviceSyncHead(deviceId, revision, updatedAt = 1L)
}

fun mergeRemoteDeviceHeads(
    existing: RemoteSyncHead?,
    deviceHeads: Collection<RemoteDeviceSyncHead>
): RemoteSyncHead? {
    if (existing == null && deviceHeads.isEmpty()) return null
    val devices = existing?.devices.orEmpty().toMutableMap()
    var updatedAt = existing?.updatedAt ?: 0L
    deviceHeads.forEach { head ->
        devices[head.deviceId] = HeadDeviceSummary(head.revision, head.updatedAt)
        updatedAt = maxOf(updatedAt, head.updatedAt)
    }
    return RemoteSyncHead(
        eventId = existing?.eventId ?: deviceHeads.maxByOrNull { it.updatedAt }?.revision ?: UUID.randomUUID().toString(),
        updatedAt = updatedAt.coerceAtLeast(1L),
        devices = devices
    )
}

fun parseRemoteSyncHead(text: String): RemoteSyncHead? {
    val json = runCatching { JSONObject(text) }.getOrNull() ?: return null
    if (json.optInt("protocol", -1) != 2) return null
    val eventId = json.optString("eventId").takeIf { REVISION_PATTERN.matches(it) } ?: return null
    val updatedAt = json.optLong("updatedAt", 0L).takeIf { it > 0L } ?: return null
    val devicesJson = json.opt("devices")
    val devices: Map<String, HeadDeviceSummary>? = when (devicesJson) {
        // A missing devices field yields a null map, which planPacketScan treats as needing a full
        // scan; a non-object value rejects the whole head.
        null -> null
        is JSONObject -> buildMap {
            // At most 200 keys are read, and invalid entries are skipped rather than failing the
            // parse.
            for (key in devicesJson.keys().asSequence().take(200)) {
                if (!DEVICE_KEY_PATTERN.matches(key)) continue
                val item = devicesJson.optJSONObject(key) ?: continue
                val revision = item.optString("revision").takeIf(REVISION_PATTERN::matches) ?: continue
                val deviceUpdatedAt = item.optLong("updatedAt", 0L).takeIf { it > 0L } ?: continue
                put(key, HeadDeviceSummary(revision, deviceUpdatedAt))
            }
        }
        else -> return null
    }
    return RemoteSyncHead(eventId, updatedAt, devices)
}

fun parseRemoteSyncHeadEventId(text: String): String {
    return parseRemoteSyncHead(text)?.eventId ?: throw SyncHeadFormatException("远端同步变化标识格式无效")
}

fun buildMergedSyncHead(
    existing: RemoteSyncHead?,
    deviceId: String?,
    revision: String?,
    now: Long
): Pair<RemoteSyncHead, String> {
    val devices = existing?.devices.orEmpty().toMutableMap()
    if (deviceId != null && revision != null) devices[deviceId] = HeadDeviceSummary(revision, now)
    // A fresh random event id makes every write change the head; parseRemoteSyncHead later rejects
    // the result unless now is positive.
    val head = RemoteSyncHead(eventId = UUID.randomUUID().toString(), updatedAt = now, devices = devices)
    val json = sequenceOf(
        "protocol" to 2,
        "eventId" to head.eventId,
        "updatedAt" to head.updatedAt,
        "devices" to JSONObject().apply {
            devices.forEach { (key, value) ->
                put(key, JSONObject().put("revision", value.revision).put("updatedAt", value.updatedAt))
            }
        }
    ).fold(JSONObject()) { item, (key, value) -> item.put(key, value) }.toString()
    return head to json
}

internal fun planPacketScan(
    cursors: Map<String, String>,
    retryDeviceIds: Set<String>,
    head: RemoteSyncHead?,
    forceFullScan: Boolean = false
): PacketScanPlan {
    val devices = head?.devices
    if (forceFullScan || devices == null) return PacketScanPlan(true, emptySet(), devices)
    val deviceIds = buildSet {
        devices.forEach { (deviceId, summary) ->
            if (cursors[deviceId] != summary.revision) add(deviceId)
        }
        addAll(retryDeviceIds)
    }
    return PacketScanPlan(false, deviceIds, devices)
}

fun shouldProbeRemoteSyncHead(
    localPending: Boolean,
    assetsPending: Boolean,
    pendingHead: Boolean,
    retryPending: Boolean,
    inventoryDue: Boolean
): Boolean {
    // Probes only when no local, asset, head, retry or inventory work is pending.
    return !localPending && !assetsPending && !pendingHead && !retryPending && !inventoryDue
}
