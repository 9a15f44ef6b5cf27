package com.dorralin.moji.data

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException

class WebDavSync(
    private val preferences: SecurePreferences,
    private val assetStore: ContentAssetStore,
    private val journal: SyncJournal
) {
    private var assetUploadFailuresThisRun = 0

    @Throws(IOException::class)
    fun fetchAsset(assetUrl: String): Pair<String, ByteArray>? {
        // A locally cached asset is returned with no network request.
        assetStore.read(assetUrl)?.let { return it }
        val config = preferences.webDavConfig()
        if (!config.complete) return null
        val match = assetPattern.find(assetUrl) ?: return null
        val hash = match.groupValues[1]
        val ext = match.groupValues[2]
        val urls = SyncUrls(config.baseUrl, preferences.deviceId(), config.username)
        val url = resolveUrl(urls.snapshot, "assets/${hash.take(2)}/$hash.$ext")
        execute(request(url, config).get().build()).use { response ->
            if (!response.isSuccessful) {
                Log.w(
                    "MojiSync",
                    "读取云端图片资源 ${hash.take(12)} 失败（HTTP ${response.code}），本次跳过，正文保持不变"
                )
                return null
            }
            // The type from the extension wins; the response header is used only when that is
            // blank.
            val mimeType = mimeFor(ext).ifBlank { response.header("Content-Type").orEmpty() }
            val bytes = response.body?.byteStream()?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    // Checked after each chunk, so reading stops at the first chunk past 8 MB.
                    // Here the exception leaves fetchAsset.
                    require(output.size() <= maxAssetBytes) { "云端图片资源超过 8 MB 限制" }
                }
                output.toByteArray()
            } ?: return null
            return assetStore.cacheRemote(hash, ext, mimeType, bytes, urls.assetTarget)
        }
    }

    private fun uploadPendingAssets(
        urls: SyncUrls,
        config: WebDavConfig
    ): AssetUploadResult {
        val now = System.currentTimeMillis()
        // The timestamp is saved only when a full pass reaches the end, so an unfinished pass
        // stays due and resumes from the saved cursor on the next run.
        val verificationDue = now - preferences.lastAssetVerificationAt() >= assetVerificationIntervalMs
        val deadline = now + assetSyncBudgetMs

        drainPendingAssets(urls, config, deadline)
        // Pending uploads come first; verification only uses time left in the 10-minute budget.
        if (verificationDue && System.currentTimeMillis() < deadline) {
            verifyAssetSlice(urls, config, deadline)
        }

        // Pending assets are queried again after the work, so the result reflects the store and
        // not the starting list.
        val pending = assetStore.pendingAssetRefs(urls.assetTarget).size
        return AssetUploadResult(
            failures = assetUploadFailuresThisRun,
            pending = pending,
            complete = assetUploadFailuresThisRun == 0 && pending == 0
        )
    }

    private fun drainPendingAssets(urls: SyncUrls, config: WebDavConfig, deadline: Long) {
        do {
            val pending = assetStore.pendingAssetRefs(urls.assetTarget)
            if (pending.isEmpty() || System.currentTimeMillis() >= deadline) return
            // Stop as soon as a batch marks nothing uploaded, because the pending list would come
            // back the same and the loop would spin until the deadline.
            if (!uploadAssetBatch(urls, config, pending)) return
        } while (true)
    }

    private fun verifyAssetSlice(urls: SyncUrls, config: WebDavConfig, deadline: Long) {
        var cursor = preferences.assetVerificationCursor()
        var scanned = 0
        // At most 128 assets (four pages of 32) per run; the deadline is checked only between
        // pages, so one page can run past it.
        while (scanned < assetVerificationMaxPerRun && System.currentTimeMillis() < deadline) {
            val assets = assetStore.verificationPage(cursor, urls.assetTarget, assetVerificationPageSize)
            if (assets.isEmpty()) {
                preferences.setLastAssetVerificationAt(System.currentTimeMillis())
                preferences.setAssetVerificationCursor("")
                return
            }
            uploadAssetBatch(urls, config, assets)
            scanned += assets.size
            cursor = assets.last().hash
            // The cursor is saved after every page so an interrupted pass continues after this
            // hash instead of starting over.
            preferences.setAssetVerificationCursor(cursor)
            // A short page means the end was reached, which saves one more empty query.
            if (assets.size < assetVerificationPageSize) {
                preferences.setLastAssetVerificationAt(System.currentTimeMillis())
                preferences.setAssetVerificationCursor("")
                return
            }
        }
    }

    private fun uploadAssetBatch(
        urls: SyncUrls,
        config: WebDavConfig,
        pending: List<ContentAssetRef>
    ): Boolean {
        var uploaded = false
        val assetsRoot = resolveUrl(urls.rootDirectory, "assets/")
        ensureCollection(assetsRoot, config)
        // Grouping by the first two hash characters creates each prefix folder once per batch,
        // matching the assets/ab/<hash>.<ext> layout read in fetchAsset.
        pending.groupBy { it.hash.take(2) }.forEach { (prefix, assets) ->
            val prefixUrl = resolveUrl(assetsRoot, "$prefix/")
            ensureCollection(prefixUrl, config)
            for (asset in assets) {
                try {
                    val url = resolveUrl(prefixUrl, "${asset.hash}.${asset.ext}")
                    val remote = resourceResponse(url, config)
                    val status = remote?.first
                    val remoteSize = remote?.second
                    when {
                        // A remote file of the right size counts as uploaded without sending the
                        // bytes again. A null response gives a null status and falls through to
                        // the last branch.
                        status in 200..299 && remoteSize == asset.size -> {
                            assetStore.markUploaded(urls.assetTarget, asset.hash)
                            assetStore.clearUploadFailure(urls.assetTarget, asset.hash)
                            uploaded = true
                        }
                        // A remote file with the wrong size is not overwritten; it is recorded as
                        // a failure.
                        status in 200..299 -> error("云端已有图片资源大小校验失败：${asset.hash.take(12)}")
                        status == 404 -> {
                            val bytes = assetStore.readBytes(asset) ?: error("本地缺少图片资源 ${asset.hash.take(12)}")
                            put(url, bytes, asset.mime, config)
                            val uploadedSize = resourceContentLength(url, config)
                            // The upload counts only once a fresh size read matches the local
                            // size.
                            check(uploadedSize == asset.size) { "云端图片资源大小校验失败：${asset.hash.take(12)}" }
                            assetStore.markUploaded(urls.assetTarget, asset.hash)
                            assetStore.clearUploadFailure(urls.assetTarget, asset.hash)
                            uploaded = true
                        }
                        else -> error("无法确认云端图片资源状态（HTTP $status）")
                    }
                } catch (error: Exception) {
                    // 单张图片上传失败只记录并计入本轮失败数，不中断剩余资源；
                    // 限流与鉴权/权限失败则重新抛出，中止本轮。
                    if (error is WebDavRateLimitException || isFatalAssetError(error)) throw error
                    assetUploadFailuresThisRun += 1
                    val note = error.message ?: "资源上传失败"
                    assetStore.recordUploadFailure(urls.assetTarget, asset.hash, note)
                    Log.w(
                        "MojiSync",
                        "图片资源 ${asset.hash.take(12)} 上传失败（已记录，将按退避重试）：${error.message}"
                    )
                }
            }
        }
        return uploaded
    }

    // 401/403 及鉴权/权限类错误不属于单个资源的故障，视为致命错误，整轮中止。
    private fun isFatalAssetError(error: Throwable): Boolean {
        val message = error.message.orEmpty()
        // Fatal errors are recognised only by message text, so any error that should abort the run
        // must keep one of these phrases in its message.
        return "HTTP 401" in message || "HTTP 403" in message ||
            "鉴权失败" in message || "权限不足" in message
    }

    private fun downloadMissingAssets(
        urls: SyncUrls,
        config: WebDavConfig
    ): AssetDownloadResult {
        val assetsRoot = resolveUrl(urls.rootDirectory, "assets/")
        var downloaded = 0
        var unavailable = 0
        var failures = 0
        val candidates = assetStore.missingLocalAssets()
        // At most 64 downloads per sync; complete stays false while more candidates remain.
        candidates.take(assetDownloadLimitPerSync).forEach { asset ->
            val url = resolveUrl(assetsRoot, "${asset.hash.take(2)}/${asset.hash}.${asset.ext}")
            try {
                execute(request(url, config).get().build()).use { response ->
                    when {
                        // A missing remote file is counted apart from failures, but it still makes
                        // the result incomplete.
                        response.code == 404 -> unavailable += 1
                        response.isSuccessful -> {
                            val body = response.body ?: error("云端图片资源响应体为空")
                            val output = ByteArrayOutputStream(
                                minOf(body.contentLength().coerceAtLeast(0L), 65536L).toInt()
                            )
                            body.byteStream().use { input ->
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    require(output.size() <= maxAssetBytes) { "云端图片资源超过 8 MB 限制" }
                                }
                            }
                            val bytes = output.toByteArray()
                            // The size must match the catalogue exactly, not just fit under the
                            // limit.
                            require(bytes.size.toLong() == asset.size) { "云端图片资源大小校验失败" }
                            val mimeType = asset.mime.ifBlank {
                                response.header("Content-Type").orEmpty()
                            }
                            val cached = assetStore.cacheRemote(
                                asset.hash, asset.ext, mimeType, bytes, urls.assetTarget
                            ) ?: error("云端图片资源校验失败")
                            if (cached.second.isNotEmpty()) downloaded += 1
                        }
                        else -> error("下载图片资源失败 HTTP ${response.code}")
                    }
                }
            } catch (error: Exception) {
                // 单张下载失败计入 failures 并跳过；限流与鉴权失败重新抛出。
                if (error is WebDavRateLimitException || isFatalAssetError(error)) throw error
                failures += 1
                Log.w("MojiSync", "下载云端图片资源 ${asset.hash.take(12)} 失败，本次跳过", error)
            }
        }
        return AssetDownloadResult(
            downloaded = downloaded,
            unavailable = unavailable,
            failures = failures,
            complete = candidates.size <= assetDownloadLimitPerSync && unavailable == 0 && failures == 0
        )
    }

    private fun uploadPending(urls: SyncUrls, config: WebDavConfig): Int {
        var uploaded = 0
        while (true) {
            val operations = journal.pending()
            if (operations.isEmpty()) return uploaded
            val packet = createPacketWithinLimit(
                preferences.deviceId(),
                operations,
                deviceName = preferences.deviceName()
            )
            val url = resolveUrl(
                urls.deviceDirectory,
                "${packet.createdAt}-${packet.packetId}.json"
            )
            // The journal is marked only after the write is verified, so a failed upload leaves
            // the operations pending for the next loop or run.
            putAndVerify(url, packet.bytes, "application/json; charset=utf-8", config)
            journal.markUploaded(packet.toSeq, packet.packetId)
            preferences.setPendingHeadPublish(
                PendingHeadPublish(packet.packetId, packet.createdAt)
            )
            uploaded += 1
        }
    }

    private companion object {
        /**
         * 8 MiB, 8,388,608 bytes.
         */
        const val maxAssetBytes = 8L * 1024L * 1024L
        /**
         * 24 hours, 86,400,000 ms.
         */
        const val assetVerificationIntervalMs = 24L * 60L * 60L * 1000L
        const val assetVerificationPageSize = 32
        const val assetVerificationMaxPerRun = 128
        /**
         * 10 minutes, 600,000 ms.
         */
        const val assetSyncBudgetMs = 10L * 60L * 1000L
        const val assetDownloadLimitPerSync = 64
        val assetPattern = Regex("^moji-asset://asset/([a-f0-9]{64})\\.([a-z0-9]+)$")
    }
}
