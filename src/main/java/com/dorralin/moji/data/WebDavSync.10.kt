package com.dorralin.moji.data

import android.util.Log
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** WebDAV 上的完整快照公告，对应 WebDAV 完整快照流程中的 manifest。 */
data class RemoteManifest(
    val protocol: Int,
    val snapshotPublishedAt: Long,
    val packetRetentionCutoff: Long,
    val updatedAt: Long,
    val snapshotName: String?,
    val snapshotBytes: Long?,
    val snapshotSha256: String?,
)

private data class RemoteManifestDocument(
    val manifest: RemoteManifest?,
    val etag: String? = null,
)

class WebDavSync(private val database: MojiDatabase, internal val assetStore: ContentAssetStore) {
    private fun normalizeLegacyVersionVectors(deviceId: String): Int {
        // A device id that fails the pattern leaves every row untouched and reports zero updates.
        if (!SYNC_DEVICE_ID_RE.matches(deviceId)) return 0
        var updated = 0
        database.write { db ->
            db.beginTransaction()
            try {
                for (table in listOf("sync_object_state", "sync_changes")) {
                    // Rows are collected first so the cursor is closed before the same table is
                    // updated.
                    val rows = mutableListOf<Pair<Long, String>>()
                    db.rawQuery(
                        "SELECT rowid, versionVector FROM $table WHERE versionVector IS NOT NULL AND versionVector NOT IN ('', '{}')",
                        null,
                    ).use { cursor ->
                        while (cursor.moveToNext()) rows.add(Pair(cursor.getLong(0), cursor.getString(1)))
                    }
                    for ((rowId, vector) in rows) {
                        // A null result means the vector needs no change.
                        val normalized = normalizeVersionVector(vector, deviceId) ?: continue
                        db.execSQL("UPDATE $table SET versionVector = ? WHERE rowid = ?", arrayOf(normalized.toString(), rowId))
                        updated++
                    }
                }
                // Both tables are updated in one transaction, so an exception rolls back every
                // row.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        if (updated > 0) Log.w("MojiSync", "已归一化遗留设备键的对象状态 ${updated} 条")
        return updated
    }

    internal fun resourceStatus(url: String, config: WebDavConfig): Int {
        // A null response is reported as 404.
        return resourceResponse(url, config)?.first ?: 404
    }

    private fun resourceContentLength(url: String, config: WebDavConfig): Long? {
        return resourceResponse(url, config)?.second
    }

    private fun resourceResponse(url: String, config: WebDavConfig): Pair<Int, Long?>? {
        execute(request(url, config).method("PROPFIND", "<?xml version=\"1.0\" encoding=\"utf-8\"?><propfind xmlns=\"DAV:\"><prop><resourcetype/><getcontentlength/><getlastmodified/></prop></propfind>".toRequestBody("application/xml; charset=utf-8".toMediaType())).header("Depth", "0").build()).use { r ->
            if (r.code !in 200..299) return Pair(r.code, null)
            val bs = r.body?.bytes() ?: return Pair(r.code, null)
            // Bodies over 2 MiB, or any with a DOCTYPE or ENTITY declaration, are refused as text
            // before parsing, in addition to the parser features below.
            if (bs.size > 2_097_152 || bs.toString(Charsets.UTF_8).contains(Regex("<!DOCTYPE|<!ENTITY", RegexOption.IGNORE_CASE))) return Pair(r.code, null)
            val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            setFeatureIfSupported(factory, "http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false)
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false)
            setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            runCatching { factory.isXIncludeAware = false }
            factory.isExpandEntityReferences = false
            // The "*" namespace matches the property under any prefix. Only the first match is
            // used.
            val node = factory.newDocumentBuilder().parse(ByteArrayInputStream(bs)).getElementsByTagNameNS("*", "getcontentlength").item(0)
            return Pair(r.code, node?.textContent?.trim()?.toLongOrNull())
        }
    }

    private fun resourceEtag(url: String, config: WebDavConfig): String? {
        execute(request(url, config).method("PROPFIND", "<?xml version=\"1.0\" encoding=\"utf-8\"?><propfind xmlns=\"DAV:\"><prop><getetag/></prop></propfind>".toRequestBody("application/xml; charset=utf-8".toMediaType())).header("Depth", "0").build()).use { r ->
            if (!r.isSuccessful) {
                // A missing resource has no ETag. Other errors throw, so an unknown remote state
                // does not silently become an unconditional write.
                if (r.code == 404) return null
                throw IllegalStateException("无法确认 WebDAV 资源版本（HTTP ${r.code}）")
            }
            val bs = r.body?.bytes() ?: return null
            if (bs.size > 2_097_152 || bs.toString(Charsets.UTF_8).contains(Regex("<!DOCTYPE|<!ENTITY", RegexOption.IGNORE_CASE))) return null
            val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            setFeatureIfSupported(factory, "http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false)
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false)
            setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            runCatching { factory.isXIncludeAware = false }
            factory.isExpandEntityReferences = false
            val node = factory.newDocumentBuilder().parse(ByteArrayInputStream(bs)).getElementsByTagNameNS("*", "getetag").item(0)
            return normalizeConditionalETag(node?.textContent)
        }
    }

    private fun readManifest(snapshotUrl: String, config: WebDavConfig): RemoteManifest? =
        readManifestDocument(snapshotUrl, config).manifest

    private fun readManifestDocument(snapshotUrl: String, config: WebDavConfig, includeEtag: Boolean = false): RemoteManifestDocument {
        val manifestUrl = resolveUrl(snapshotUrl, "sync-manifest.json")
        execute(request(manifestUrl, config).get().header("Cache-Control", "no-cache").header("Pragma", "no-cache").build()).use { r ->
            if (r.code == 404) return RemoteManifestDocument(null)
            if (!r.isSuccessful) throw IllegalStateException("读取 WebDAV 同步清单失败 HTTP ${r.code}")
            val bs = r.body?.bytes() ?: throw IllegalStateException("WebDAV 同步清单内容为空")
            // An empty body or one over 64 KiB is rejected before JSON parsing.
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
            // Checked on every attempt against the freshly read manifest, so a newer snapshot
            // published between retries is never overwritten.
            require(!shouldRejectSnapshotPublish(current.manifest?.snapshotPublishedAt, snapshotPublishedAt)) { "云端已有更新的完整快照，已拒绝用较旧快照覆盖同步清单" }
            val now = System.currentTimeMillis()
            val manifest = JSONObject().apply {
                put("protocol", 2)
                put("snapshotPublishedAt", snapshotPublishedAt)
                // 7_776_000_000 ms is 90 days (90 × 86_400_000).
                put("packetRetentionCutoff", now - 7_776_000_000L)
                put("updatedAt", now)
                put("snapshotName", snapshotName)
                put("snapshotBytes", snapshotBytes)
                put("snapshotSha256", snapshotSha256.lowercase(Locale.US))
            }
            val bytes = manifest.toString().toByteArray(StandardCharsets.UTF_8)
            // With no manifest yet, the PUT is create-only; with a known ETag it is conditional on
            // that ETag. Only an existing manifest whose ETag could not be obtained falls back to
            // an unconditional safePut.
            val conditionalPublish = current.manifest == null || current.etag != null
            if (conditionalPublish) {
                putConditional(manifestUrl, bytes, "application/json; charset=utf-8", current.etag, createOnly = current.manifest == null, config).use { r ->
                    if (shouldRetryConditionalWrite(r.code)) return@repeat
                    if (!r.isSuccessful) throw IllegalStateException("发布 WebDAV 同步清单失败 HTTP ${r.code}")
                }
            } else safePut(manifestUrl, bytes, "application/json; charset=utf-8", config)
            // Even a successful write is read back, because an unconditional put or a racing
            // device can leave someone else's manifest in place.
            val verified = readManifest(snapshotUrl, config)
            // The hash is compared in lowercase because that is how it was written above.
            if (verified != null && verified.snapshotPublishedAt == snapshotPublishedAt && verified.snapshotName == snapshotName && verified.snapshotSha256 == snapshotSha256.lowercase(Locale.US)) return
            // The first two failed checks retry; a mismatch on the third attempt (attempt 2)
            // throws here.
            check(attempt < 2) { "WebDAV 同步清单写入后校验失败，可能有其他设备并发发布" }
        }
        // Reached only when all three attempts ended in a retryable conditional-write status.
        throw IllegalStateException("WebDAV 同步清单并发发布冲突，已重试 3 次仍未成功")
    }

    private fun syncHeadUrl(snapshotUrl: String): String = resolveUrl(snapshotUrl, "sync-head.json")

    private fun hasPendingAssetUploads(target: String): Boolean =
        assetStore.hasPendingUploads(target)

}
