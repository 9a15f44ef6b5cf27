/*
 * Clips a web page into a ClipDraft whose images are stored offline. clip normalizes the URL, lets
 * WebViewArticleExtractor capture and extract the article, and rejects results flagged as needing
 * a rendered fallback. On the IO dispatcher it then rewrites body image sources, the cover and the
 * favicon to local asset URLs through ContentAssetStore before building the draft. All downloads
 * share one OkHttp client, a per-clip map from original source to stored URL, and byte limits per
 * image and per clip. The companion also cleans URLs pasted from shared text.
 */
package com.dorralin.moji.data

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup

/**
 * Upgrades an HTTP image URL to HTTPS when its host is the xhscdn.com CDN; other URLs are returned unchanged.
 */
internal fun secureXiaohongshuImageUrl(value: String): String {
    // Only plain http values are considered; https, data and relative values come back as they
    // are.
    if (!value.startsWith("http://")) {
        return value
    }
    // A value that URI cannot parse, or one with no host, counts as not matching, so it is
    // returned unchanged.
    val isXiaohongshuCdn = runCatching {
        URI(value).host.orEmpty().endsWith("xhscdn.com", ignoreCase = true)
    }.getOrDefault(false)
    return if (isXiaohongshuCdn) value.replaceFirst("http://", "https://") else value
}

class ArticleClipper(
    context: Context,
    private val assetStore: ContentAssetStore,
    private val client: OkHttpClient = defaultClient()
) {
    private val extractor = WebViewArticleExtractor(context)

    /**
     * Throws IllegalArgumentException from normalizeUrl for input without a usable http(s) URL,
     * and IllegalStateException when the extractor sets needsRenderedFallback.
     */
    suspend fun clip(url: String): ClipDraft {
        val normalizedUrl = normalizeUrl(url)
        // From here on capture.url, not normalizedUrl, is the page URL for image requests, the
        // Referer header and the draft.
        val capture = extractor.captureRenderedArticle(normalizedUrl)
        val extracted = capture.article
        if (extracted.needsRenderedFallback) {
            throw IllegalStateException("未识别到有效文章正文；该页面可能需要登录、动态加载或不支持剪藏")
        }
        val cacheReadyArticle = withContext(Dispatchers.IO) {
            extracted.offlineImages(capture.url)
        }
        // For content kinds in SUPPORTED_IMAGE_CONTENT_KINDS the two listed warnings do not block,
        // so the status is recomputed from the warnings that remain, including image warnings
        // added by offlineImages. Other kinds keep the report from offlineImages.
        val finalStatus = if (cacheReadyArticle.contentKind in ExtractedArticle.SUPPORTED_IMAGE_CONTENT_KINDS) {
            val blockingWarnings = cacheReadyArticle.captureReport.warnings.filterNot {
                it == "正文较短，可能未完整加载" ||
                    it == "正文缺少可识别的内容结构"
            }
            cacheReadyArticle.captureReport.copy(
                status = if (blockingWarnings.isEmpty()) "complete" else "partial",
                warnings = blockingWarnings
            )
        } else cacheReadyArticle.captureReport
        return cacheReadyArticle.copy(captureReport = finalStatus).toDraft(capture.url)
    }

    private fun ExtractedArticle.toDraft(pageUrl: String): ClipDraft {
        return ClipDraft(
            url = pageUrl,
            title = title.ifBlank { pageUrl },
            author = author,
            source = URI(pageUrl).host?.removePrefix("www."),
            content = content,
            excerpt = excerpt?.takeIf { it.isNotBlank() } ?: Jsoup.parseBodyFragment(content).text().take(260).takeIf { it.isNotBlank() },
            cover = cover,
            favicon = favicon,
            canonicalUrl = canonicalUrl,
            siteName = siteName,
            language = language,
            publishedAt = publishedAt,
            captureReport = captureReport,
            assets = assets
        )
    }

    /**
     * Downloads each body image, stores it and points its src at the stored asset URL. It then
     * maps the cover and the favicon and rebuilds the capture report from the counts.
     */
    private suspend fun ExtractedArticle.offlineImages(pageUrl: String): ExtractedArticle {
        val body = Jsoup.parseBodyFragment(content, pageUrl)
        // Pretty printing is off so that html() does not reformat the rewritten content.
        body.outputSettings().prettyPrint(false)
        val images = body.select("img").toList()
        val assets = mutableListOf<ContentAssetRef>()
        val cache = mutableMapOf<String, String>()
        var saved = 0
        var failed = 0
        var matchingSavedBytes = 0L
        var matchingAttempted = 0
        // ensureActive runs between images, so a cancelled clip stops at the next image rather
        // than inside a blocking download.
        images.forEach { image ->
            currentCoroutineContext().ensureActive()
            val original = image.attr("src")
            // Images that already use a local asset URL are counted in totalImages but in neither
            // savedImages nor failedImages.
            if (original.startsWith("moji-asset://")) return@forEach
            val downloaded = fetchImage(original, pageUrl, MAX_IMAGE_BYTES)
            if (downloaded == null) {
                failed += 1
                return@forEach
            }
            // Images beyond the total size budget are left online.
            if (matchingSavedBytes + downloaded.bytes.size > MAX_TOTAL_IMAGE_BYTES) {
                // Example: with 18 MiB already saved, a 3 MiB image gives 21 MiB, which is over
                // the 20 MiB budget, so it is skipped. A later 1 MiB image still fits because the
                // loop goes on.
                matchingAttempted += 1
                return@forEach
            }
            val ref = assetStore.persist(downloaded.bytes, downloaded.mime, original, "content")
            if (ref != null) {
                image.attr("src", ref.url)
                // The key is the raw src string, so a cover or favicon with exactly that string
                // reuses the stored asset instead of downloading it again.
                cache[original] = ref.url
                assets += ref
                saved += 1
                matchingSavedBytes += downloaded.bytes.size
            } else failed += 1
        }
        // Earlier size-limit warnings are removed first, so the count below replaces them instead
        // of adding a second one.
        val warnings = captureReport.warnings.filterNot {
            it.contains("图片因数量或体积限制未离线保存") ||
                it.contains("图片因体积限制未离线保存")
        }.toMutableList()
        if (matchingAttempted > 0) {
            warnings += "$matchingAttempted 张图片因体积限制未离线保存"
        }
        val updatedContent = body.body().html()
        // The cover is mapped after the body images so that it can hit their cache entries.
        val mappedCover = persistAuxiliary(cache, pageUrl, assets, cover, "cover", MAX_IMAGE_BYTES)
        val mappedFavicon = persistFavicon(pageUrl, cache, assets)
        // failedImages counts both failed downloads and images over the budget. distinctBy drops
        // repeated refs added by cache hits for the same role.
        return copy(
            content = updatedContent,
            cover = mappedCover,
            favicon = mappedFavicon,
            captureReport = captureReport.copy(
                status = if (warnings.isEmpty()) "complete" else "partial",
                totalImages = images.size,
                savedImages = saved,
                failedImages = failed + matchingAttempted,
                warnings = warnings
            ),
            assets = assets.distinctBy { Triple(it.hash, it.role, it.sourceUrl) }
        )
    }

    /**
     * Returns a local URL for value, or value itself when it is blank, already local, or cannot be
     * downloaded or stored. In those cases the remote URL stays in place.
     */
    private fun persistAuxiliary(
        cache: MutableMap<String, String>,
        pageUrl: String,
        assets: MutableList<ContentAssetRef>,
        value: String?,
        role: String,
        maxBytes: Int
    ): String? {
        if (value.isNullOrBlank() || value.startsWith("moji-asset://")) return value
        // On a cache hit nothing is downloaded. The existing ref is added again under the new role
        // so the asset list records that use. This function never writes to the cache.
        cache[value]?.let { url ->
            assets.firstOrNull { it.url == url }?.let { assets += it.copy(role = role) }
            return url
        }
        val downloaded = fetchImage(value, pageUrl, maxBytes) ?: return value
        val ref = assetStore.persist(downloaded.bytes, downloaded.mime, value, role) ?: return value
        assets += ref
        return ref.url
    }

    private fun ExtractedArticle.persistFavicon(
        pageUrl: String,
        cache: MutableMap<String, String>,
        assets: MutableList<ContentAssetRef>
    ): String? {
        // A URI error gives no root candidate instead of failing the favicon step.
        val rootFavicon = runCatching {
            URI(pageUrl).resolve("/favicon.ico").toString()
        }.getOrNull()
        // The order is the extractor's candidates, then the declared favicon, then the site root
        // favicon.ico. distinct keeps the first copy of each.
        val candidates = buildList {
            for (candidate in faviconCandidates) add(candidate)
            favicon?.let { add(it) }
            rootFavicon?.let { add(it) }
        }.distinct()
        // The first candidate that is cached, or that downloads and stores, wins through a return
        // from persistFavicon. return@forEach moves on to the next candidate.
        candidates.forEach { candidate ->
            cache[candidate]?.let { url ->
                assets.firstOrNull { it.url == url }?.let { assets += it.copy(role = "favicon") }
                return url
            }
            val downloaded = fetchImage(candidate, pageUrl, MAX_FAVICON_BYTES) ?: return@forEach
            val ref = assetStore.persist(downloaded.bytes, downloaded.mime, candidate, "favicon") ?: return@forEach
            assets += ref
            return ref.url
        }
        // When every candidate fails, the declared favicon stays as it was, remote or null.
        return favicon
    }

    private data class DownloadedImage(val bytes: ByteArray, val mime: String)

    /**
     * Returns null for anything that is not a data URI or an absolute http(s) URL, for non-2xx
     * responses, for oversized or empty bodies, for bodies with no recognizable image type, and
     * for any exception.
     */
    private fun fetchImage(value: String, pageUrl: String, maxBytes: Int): DownloadedImage? {
        decodeDataImage(value, maxBytes)?.let { return it }
        if (!value.startsWith("http://") && !value.startsWith("https://")) return null
        val requestUrl = secureXiaohongshuImageUrl(value)
        return runCatching {
            val request = Request.Builder().url(requestUrl)
                .header("User-Agent", HTTP_USER_AGENT)
                .header("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
                .header("Referer", pageUrl)
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body ?: return null
                // contentLength is -1 when the server does not send a length, so that case passes
                // and the streamed check decides.
                if (body.contentLength() > maxBytes) return null
                val output = ByteArrayOutputStream()
                var total = 0
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                body.byteStream().use { input ->
                    while (total <= maxBytes) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        total += read
                    }
                }
                val bytes = output.toByteArray()
                if (bytes.isEmpty() || bytes.size > maxBytes) return null
                val mime = detectImageMime(bytes, response.header("Content-Type"), requestUrl)
                    ?: return null
                DownloadedImage(bytes, mime)
            }
        }.getOrNull()
    }

    /**
     * Handles inline data:image/...;base64 values. DOT_MATCHES_ALL lets the payload match across
     * line breaks.
     */
    private fun decodeDataImage(value: String, maxBytes: Int): DownloadedImage? {
        val match = Regex(
            pattern = "^data:(image/[a-z0-9.+-]+);base64,(.+)$",
            options = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        ).matchEntire(value) ?: return null
        // Invalid Base64 throws, which runCatching turns into null.
        return runCatching {
            val bytes = Base64.decode(match.groupValues[2], Base64.DEFAULT)
            if (bytes.size > maxBytes) null
            else detectImageMime(bytes, match.groupValues[1], value)?.let { DownloadedImage(bytes, it) }
        }.getOrNull()
    }

    // Sniffs the format from magic bytes, then falls back to the declared type and the file extension.
    private fun detectImageMime(bytes: ByteArray, declaredType: String?, source: String): String? {
        // Masks to an unsigned 0–255 value so the byte comparisons work for bytes at 0x80 and
        // above.
        fun at(index: Int): Int = bytes[index].toInt() and 0xff
        val signatureMime = when {
            bytes.size >= 3 && at(0) == 0xff && at(1) == 0xd8 && at(2) == 0xff -> "image/jpeg"
            bytes.size >= 8 && at(0) == 0x89 &&
                bytes.copyOfRange(1, 4).decodeToString() == "PNG" -> "image/png"
            else -> {
                // Up to 16 leading bytes are decoded as text so the tag-based checks can use
                // string matching.
                val prefix = bytes.copyOfRange(0, minOf(bytes.size, 16)).decodeToString()
                when {
                    prefix.startsWith("GIF87a") || prefix.startsWith("GIF89a") -> "image/gif"
                    // drop(8) skips the 4-byte RIFF tag and the 4-byte size field that come before
                    // the WEBP tag.
                    prefix.startsWith("RIFF") && prefix.drop(8).startsWith("WEBP") -> "image/webp"
                    prefix.contains("ftypavif") || prefix.contains("ftypavis") -> "image/avif"
                    bytes.size >= 4 && at(0) == 0 && at(1) == 0 &&
                        at(2) == 1 && at(3) == 0 -> "image/x-icon"
                    else -> null
                }
            }
        }
        if (signatureMime != null) return signatureMime
        val headerMime = declaredType?.substringBefore(';')?.trim()?.lowercase()
        // A declared type is used only when ContentAssetStore has an extension for it, so types it
        // cannot store are not accepted.
        if (headerMime != null && ContentAssetStore.extensionForMime(headerMime) != null) return headerMime
        // Any URI or path failure gives an empty extension instead of an exception.
        val extension = runCatching { URI(source).path.substringAfterLast('.', "") }.getOrDefault("")
        val guessed = ContentAssetStore.mimeForExtension(extension)
        return guessed.takeIf { it != "application/octet-stream" }
    }

    companion object {
        /**
         * Sent on every image request as a mobile browser user agent.
         */
        private const val HTTP_USER_AGENT = "Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
        /**
         * Removed by canonicalizeUrl. Any utm_ name is removed anyway through the prefix check.
         */
        private val TRACKING_QUERY_PARAMETERS = setOf(
            "share_code",
            "utm_psn",
            "utm_source",
            "utm_medium",
            "utm_campaign",
            "utm_content",
            "utm_term",
            "share_source",
            "fbclid",
            "gclid"
        )

        /**
         * Caps each body image and the cover; the favicon and per-clip caps follow.
         */
        private const val MAX_IMAGE_BYTES = 4 * 1024 * 1024
        private const val MAX_FAVICON_BYTES = 512 * 1024
        /**
         * A Long so that the running saved total can be added and compared without Int overflow.
         */
        private const val MAX_TOTAL_IMAGE_BYTES = 20L * 1024 * 1024

        fun normalizeUrl(value: String): String {
            val cleaned = Regex("https?://[^\\s<>\"']+", RegexOption.IGNORE_CASE)
                .find(value.trim())
                ?.value
                ?.trimEnd('。', '，', '；', '！', '、', '）', ')', ']', '】')
                ?: value.trim()
            // Without a URL match the whole trimmed input is parsed, and failure throws
            // IllegalArgumentException with a message shown to the user.
            val parsed = cleaned.toHttpUrlOrNull() ?: throw IllegalArgumentException("请输入有效的 http 或 https 链接")
            // Only xhslink.cn and its subdomains are upgraded from http to https. Every other URL
            // is returned in OkHttp's normalized form.
            return if (parsed.scheme == "http" && (parsed.host == "xhslink.cn" || parsed.host.endsWith(".xhslink.cn"))) parsed.newBuilder().scheme("https").build().toString()
            else parsed.toString()
        }

        fun canonicalizeUrl(value: String): String {
            val normalized = normalizeUrl(value)
            val parsed = normalized.toHttpUrlOrNull() ?: return normalized
            val builder = parsed.newBuilder()
            // Names are matched without regard to case, but removeAllQueryParameters removes
            // parameters under the exact spelling found in the URL.
            parsed.queryParameterNames.forEach { name ->
                if (name.startsWith("utm_", ignoreCase = true) || name.lowercase() in TRACKING_QUERY_PARAMETERS) {
                    builder.removeAllQueryParameters(name)
                }
            }
            return builder.build().toString()
        }

        /**
         * Connects within 20 s, reads within 35 s, and follows redirects, so requests to
         * redirecting image hosts still return the image.
         */
        private fun defaultClient() = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }
}
