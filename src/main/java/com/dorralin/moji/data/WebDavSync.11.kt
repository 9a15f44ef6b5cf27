package com.dorralin.moji.data

import android.content.Context
import java.net.URI
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class WebDavSync(private val context: Context) {
    internal val preferences = SecurePreferences(context)

    // Latest head per device from the "sync-heads/" collection, keyed by device id.
    private fun readRemoteDeviceHeads(snapshotUrl: String, config: WebDavConfig): List<RemoteDeviceSyncHead> {
        val headsUrl = resolveUrl(snapshotUrl, "sync-heads/")
        val latest = LinkedHashMap<String, RemoteDeviceSyncHead>()
        for (child in listChildren(headsUrl, config)) {
            if (child.collection) continue
            val name = runCatching { URI(child.url).path.substringAfterLast('/') }.getOrNull() ?: continue
            val parsed = parseRemoteDeviceHeadName(name) ?: continue
            // A missing or non-positive modification time becomes 1, so that head sorts first and
            // loses to any dated head from the same device.
            val head = parsed.copy(updatedAt = child.lastModified?.takeIf { it > 0L } ?: 1L)
            val existing = latest[head.deviceId]
            // Only a strictly older time is skipped, so on equal times the head listed later
            // replaces the earlier one.
            if (existing != null && head.updatedAt < existing.updatedAt) continue
            latest[head.deviceId] = head
        }
        return latest.values.sortedBy { it.updatedAt }
    }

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

    private fun readRemoteSyncHeadDocument(
        snapshotUrl: String,
        config: WebDavConfig,
        includeEtag: Boolean = false,
    ): RemoteSyncHeadDocument {
        val headUrl = syncHeadUrl(snapshotUrl)
        // The no-cache headers ask caches not to serve a stale head.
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
            // An empty body or one over 65536 bytes is marked corrupt without parsing, but its
            // ETag is kept so a conditional overwrite is still possible.
            if (bytes.isEmpty() || bytes.size > 65536) {
                return RemoteSyncHeadDocument(null, etag, true)
            }
            val head = parseRemoteSyncHead(String(bytes, StandardCharsets.UTF_8))
            // Text that does not parse also counts as corrupt.
            return RemoteSyncHeadDocument(head, etag, head == null)
        }
    }

    private fun probeRemoteSyncHead(snapshotUrl: String, config: WebDavConfig): SyncHeadProbe {
        val head = try {
            readRemoteSyncHead(snapshotUrl, config, false)
        } catch (e: SyncHeadFormatException) {
            // A malformed head reports unreadable and leaves the checked-at time unchanged.
            return SyncHeadProbe(true, null, true)
        }
        preferences.setRemoteSyncHeadCheckedAt(System.currentTimeMillis())
        // The sentinel lets "no head published" be compared with the stored event id like any
        // other value.
        val eventId = head?.eventId ?: "__missing__"
        return SyncHeadProbe(eventId != preferences.remoteSyncHeadEventId(), head, false)
    }

    private fun remoteSyncHeadChanged(snapshotUrl: String, config: WebDavConfig): Boolean {
        val probe = probeRemoteSyncHead(snapshotUrl, config)
        // A head without a device map is treated as changed even when its event id matches.
        return probe.changed || probe.unreadable || probe.head?.devices == null
    }

    private fun readRemoteSyncHeadEventId(snapshotUrl: String, config: WebDavConfig): String =
        readRemoteSyncHead(snapshotUrl, config, false)?.eventId ?: "__missing__"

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
        val headUrl = resolveUrl(headsUrl, "$deviceId@$revision.json")
        putAndVerify(headUrl, bytes, "application/json; charset=utf-8", config)
        // Older heads of this device are removed only after the new one has been written and
        // verified. The "@" keeps one device id from matching another that merely starts with it.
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
        if (revision != null) {
            // The device head is written first so the merge below already lists it.
            publishDeviceHead(snapshotUrl, config, deviceId, revision)
        }
        for (attempt in 0 until 3) {
            val document = readRemoteSyncHeadDocument(snapshotUrl, config, true)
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
            // With no head and no corruption, the write must only create. A corrupt head without
            // an ETag falls through to an unconditional overwrite.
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
                // A conflicting conditional write re-reads and rebuilds the merge. On the third
                // attempt the loop ends and the final error is raised.
                if (retry) continue
            } else {
                safePut(
                    syncHeadUrl(snapshotUrl),
                    payload.toByteArray(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8",
                    config,
                )
            }
            // The read-back includes device heads, so the check sees the same merged view that
            // built the base.
            val written = readRemoteSyncHead(snapshotUrl, config)
            if (written != null && written.eventId == merged.eventId) {
                // Every device summary seen before the write must have survived it.
                var mismatch = revision != null && written.devices?.get(deviceId)?.revision != revision
                base?.devices?.forEach { (key, value) ->
                    if (key != deviceId && written.devices?.get(key)?.revision != value.revision) {
                        mismatch = true
                    }
                }
                // Pending state is cleared and the cursor advanced only after a verified write. On
                // any failure the pending revision is kept for the next run.
                if (!mismatch) {
                    preferences.setRemoteSyncHeadEventId(written.eventId)
                    preferences.setPendingHeadPublish(null)
                    if (revision != null) {
                        preferences.setDeviceCursors(preferences.deviceCursors() + (deviceId to revision))
                    }
                    return
                }
                // Attempts 0 and 1 retry. Attempt 2 throws instead.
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
        // 90 days × 86,400,000 ms = 7,776,000,000 ms.
        val cutoff = System.currentTimeMillis() - 7776000000L
        var deleted = 0
        for (directory in listChildren(urls.changesDirectory, config).filter { it.collection }.take(50)) {
            if (deleted >= 500) break
            val packets = listChildren(directory.url, config)
                .filter { !it.collection && it.url.endsWith(".json") }
            for (packet in packets) {
                if (deleted >= 500) break
                val name = runCatching { URI(packet.url).path.substringAfterLast('/') }.getOrNull() ?: ""
                val createdAt = packetCreatedAtFromName(name)
                // Packets whose name yields no creation time are never deleted. Failed deletes do
                // not count toward the 500 limit.
                if (createdAt != null && createdAt < cutoff && deleteRemoteQuietly(packet.url, config)) {
                    deleted++
                }
            }
        }
    }
}
