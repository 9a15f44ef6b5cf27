package com.dorralin.moji.data

import android.util.Log
import java.io.ByteArrayOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class WebDavSync(
    private val database: MojiDatabase
) {
    private fun publishSnapshotData(urls: SyncUrls, config: WebDavConfig) {
        // One timestamp serves as the staleness check, the versioned file name and the manifest's
        // publish time, so all three agree.
        val publishedAt = System.currentTimeMillis()
        val manifest = readManifest(urls.snapshot, config)
        val manifestSnapshotUrl = snapshotUrlForManifest(urls.snapshot, manifest)
        val manifestStatus = resourceStatus(manifestSnapshotUrl, config)
        if (manifestStatus == 401 || manifestStatus == 403) {
            throw IllegalStateException("WebDAV 鉴权失败 HTTP $manifestStatus，请检查用户名和应用密码")
        }
        val manifestSnapshotExists = manifestStatus in 200..299
        // Only 404 counts as "no snapshot"; any other non-2xx, non-auth status stops publishing
        // rather than being treated as absent.
        if (manifestStatus != 404 && !manifestSnapshotExists) {
            throw IllegalStateException("无法确认云端完整快照状态 HTTP $manifestStatus，已停止发布")
        }
        require(!isMissingVersionedSnapshot(manifest, manifestStatus)) {
            "云端同步清单指向的完整快照不存在，已停止发布；请先恢复有效快照或明确重建基线"
        }
        require(!shouldRejectSnapshotPublish(manifest?.snapshotPublishedAt, publishedAt)) {
            "云端已有更新的完整快照，已拒绝用较旧快照覆盖；请先重新拉取云端数据"
        }
        val bytes = database.exportBytes()
        val snapshotName = createRemoteSnapshotName(publishedAt)
        val snapshotUrl = resolveUrl(urls.snapshot, snapshotName)
        // Order matters. The versioned file is uploaded and size-checked first, then the fixed
        // snapshot URL is replaced, and the manifest is written last. The manifest therefore never
        // names a file that failed to upload.
        putAndVerify(snapshotUrl, bytes, "application/octet-stream", config)
        safePut(urls.snapshot, bytes, "application/octet-stream", config)
        writeManifest(urls.snapshot, config, publishedAt, snapshotName, bytes.size.toLong(), webDavSha256(bytes))
        // Cleanup failures are only logged; the snapshot is already published.
        runCatching { pruneRemotePackets(urls, config) }
            .onFailure { Log.w("MojiSync", "清理远端对象包失败", it) }
        // The new snapshot name is passed as the active one for the selection step.
        runCatching { pruneRemoteSnapshots(urls, config, snapshotName) }
            .onFailure { Log.w("MojiSync", "清理远端版本快照失败", it) }
        runCatching { pruneRemoteBackups(urls, config) }
            .onFailure { Log.w("MojiSync", "清理远端快照失败", it) }
    }

    private fun archiveRemoteSnapshot(
        urls: SyncUrls,
        manifest: RemoteManifest?,
        config: WebDavConfig
    ) {
        val snapshot = manifest ?: return
        val remoteUrl = snapshotUrlForManifest(urls.snapshot, snapshot)
        val remoteStatus = resourceStatus(remoteUrl, config)
        if (remoteStatus !in 200..299) return
        ensureCollection(urls.backupDirectory, config)
        val target = resolveUrl(urls.backupDirectory, remoteBackupName(System.currentTimeMillis()))
        // copyRemote returns false both on a non-2xx reply and on any exception, so either case
        // falls through to the download path.
        if (copyRemote(remoteUrl, target, config)) return
        // Server-side copy failed: download and re-upload, after checking the SQLite header.
        val bytes = getBytes(remoteUrl, config, maxBytes = 536_870_912)
        // A SQLite file starts with the 16-byte header "SQLite format 3" plus a NUL. Anything
        // shorter or different is not archived.
        require(bytes.size > 16 && bytes.copyOfRange(0, 16).decodeToString() == "SQLite format 3\u0000") {
            "云端文件不是有效数据库，已停止创建快照留档"
        }
        put(target, bytes, "application/octet-stream", config)
    }

    private fun copyRemote(source: String, target: String, config: WebDavConfig): Boolean {
        return try {
            val request = request(source, config)
                .method("COPY", ByteArray(0).toRequestBody(null))
                .header("Destination", canonicalWebDavUrl(target))
                .header("Overwrite", "F")
                .build()
            execute(request).use { it.isSuccessful }
        } catch (exception: Exception) {
            Log.w("MojiSync", "WebDAV COPY 不可用，改用下载后上传创建快照留档", exception)
            false
        }
    }

    private fun pruneRemoteBackups(urls: SyncUrls, config: WebDavConfig) {
        listChildren(urls.backupDirectory, config)
            .asSequence()
            .filter { !it.collection }
            .mapNotNull { remoteFileName(it.url) }
            .toList()
            .let(::selectRemoteBackupsToDelete)
            .forEach { name ->
                deleteRemoteQuietly(resolveUrl(urls.backupDirectory, name), config)
            }
    }

    private fun pruneRemoteSnapshots(urls: SyncUrls, config: WebDavConfig, activeName: String) {
        val collectionUrl = resolveUrl(urls.snapshot, "./")
        listChildren(collectionUrl, config)
            .asSequence()
            .filter { !it.collection }
            .mapNotNull { remoteFileName(it.url) }
            .toList()
            .let { names -> selectRemoteSnapshotsToDelete(names, activeName) }
            .forEach { name -> deleteRemoteQuietly(resolveUrl(collectionUrl, name), config) }
    }

    private fun deleteRemoteQuietly(url: String, config: WebDavConfig): Boolean {
        return try {
            execute(request(url, config).delete().build()).use { response ->
                response.isSuccessful || response.code == 404
            }
        } catch (exception: Exception) {
            Log.w("MojiSync", "删除 WebDAV 变更包失败：${requestPath(request(url, config).build())}", exception)
            false
        }
    }

    private fun getBytes(url: String, config: WebDavConfig, maxBytes: Int? = null): ByteArray {
        return execute(request(url, config).get().build()).use { response ->
            if (!response.isSuccessful) throw IllegalStateException("下载失败 HTTP ${response.code}")
            val body = response.body ?: throw IllegalStateException("下载内容为空")
            if (maxBytes == null) return body.bytes()
            // contentLength() is -1 when the length is unknown. A declared length is checked up
            // front, and the streamed count is always checked.
            if (body.contentLength() >= 0L) {
                require(body.contentLength() <= maxBytes) { "云端增量变更包超过 20 MB 限制" }
            }
            // Read at most one byte past the limit so oversized content is detected.
            body.byteStream().use { stream ->
                val output = ByteArrayOutputStream(minOf(maxBytes, 65_536))
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // The loop stops once the output passes maxBytes. With maxBytes 10, one 8192-byte
                // read ends it and the require below fails.
                while (output.size() <= maxBytes) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                require(output.size() <= maxBytes) { "云端增量变更包超过 20 MB 限制" }
                return output.toByteArray()
            }
        }
    }

    private fun put(url: String, bytes: ByteArray, contentType: String, config: WebDavConfig) {
        execute(
            request(url, config)
                .put(bytes.toRequestBody(contentType.toMediaType()))
                .build()
        ).use { response ->
            if (!response.isSuccessful) throw IllegalStateException("上传失败 HTTP ${response.code}")
        }
    }

    private fun putConditional(
        url: String,
        bytes: ByteArray,
        contentType: String,
        etag: String?,
        createOnly: Boolean,
        config: WebDavConfig
    ): Response {
        val request = request(url, config)
            .put(bytes.toRequestBody(contentType.toMediaType()))
        when {
            // An etag takes precedence. If-None-Match "*" makes the PUT fail when the resource
            // already exists. The caller must close the returned Response.
            etag != null -> request.header("If-Match", etag)
            createOnly -> request.header("If-None-Match", "*")
        }
        return execute(request.build())
    }

    private fun putAndVerify(url: String, bytes: ByteArray, contentType: String, config: WebDavConfig) {
        put(url, bytes, contentType, config)
        val size = resourceContentLength(url, config)
        require(size == bytes.size.toLong()) { "WebDAV 上传文件大小校验失败" }
    }

    // Uploads to a temporary file first and moves it over the target.
    private fun safePut(url: String, bytes: ByteArray, contentType: String, config: WebDavConfig) {
        // Example: "a.db" becomes "a.db.android-<millis>.tmp", next to the target.
        val temporaryUrl = "$url.android-${System.currentTimeMillis()}.tmp"
        put(temporaryUrl, bytes, contentType, config)
        execute(
            request(temporaryUrl, config)
                .method("MOVE", ByteArray(0).toRequestBody(null))
                .header("Destination", canonicalWebDavUrl(url))
                .header("Overwrite", "T")
                .build()
        ).use { response ->
            if (shouldUsePutFallbackAfterMove(response.code)) {
                // Fallback: write the target directly, then drop the temporary file. The delete
                // result is not checked.
                put(url, bytes, contentType, config)
                execute(request(temporaryUrl, config).delete().build()).close()
            } else if (!response.isSuccessful) {
                // The temporary file is removed before throwing so a failed move leaves no
                // leftover.
                execute(request(temporaryUrl, config).delete().build()).close()
                throw WebDavHttpException("原子替换失败 HTTP ${response.code}")
            }
        }
        // The size is verified whichever path wrote the target.
        val size = resourceContentLength(url, config)
        require(size == bytes.size.toLong()) { "WebDAV 上传文件大小校验失败" }
    }

    private fun ensureCollection(url: String, config: WebDavConfig) {
        val status = resourceStatus(url, config)
        if (status in 200..299) {
            return
        }
        if (status == 401 || status == 403) {
            throw IllegalStateException("WebDAV 鉴权失败 HTTP $status，请检查用户名和应用密码")
        }
        if (status != 404) {
            throw IllegalStateException("检查 WebDAV 目录失败 HTTP $status")
        }
        // A MKCOL on an existing collection answers 405, and redirects are tolerated too. Both are
        // treated as success.
        execute(request(url, config).method("MKCOL", null).build()).use { response ->
            if (!response.isSuccessful && response.code !in listOf(301, 302, 405)) {
                throw IllegalStateException("创建 WebDAV 目录失败 HTTP ${response.code}")
            }
        }
    }

}
