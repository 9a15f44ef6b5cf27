package com.dorralin.moji.data

import android.util.Base64
import android.util.Log
import java.io.IOException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.w3c.dom.Element

class WebDavSync(
    private val preferences: SecurePreferences,
    private val client: OkHttpClient = OkHttpClient(),
) {
    private companion object {
        private const val MediaTypeXml = "application/xml; charset=utf-8"
        private const val MaxMetadataBytes = 2L * 1024L * 1024L
        private const val MaxDirectoryPages = 20
        private const val MaxDavChildren = 10_000
        private const val UploadAttempts = 4
        private val RetryDelaysMs = listOf(600L, 1_500L, 3_000L, 5_000L)
        val syncMutex = Mutex()
        val transientStatusCodes = setOf(520, 521, 522, 523, 524, 530)
        val retryableMethods = setOf("GET", "PUT", "PROPFIND", "DELETE")
    }

    private fun prepareCollections(urls: SyncUrls, config: WebDavConfig) {
        val key = buildString {
            append(config.baseUrl.trim().trimEnd())
            append('\n')
            append(config.username.trim())
            append('\n')
            append(preferences.deviceId())
        }
        if (preferences.webDavStructureReady(key)) return
        ensureCollection(urls.rootDirectory, config)
        ensureCollection(urls.changesDirectory, config)
        ensureCollection(urls.deviceDirectory, config)
        preferences.setWebDavStructureReady(key)
    }

    private fun listChildren(url: String, config: WebDavConfig): List<DavChild> {
        val children = mutableListOf<DavChild>()
        var seen = mutableSetOf<String>()
        var visited = mutableSetOf<String>()
        var next: String? = url
        repeat(MaxDirectoryPages) { pageIndex ->
            val pageUrl = requireNotNull(next)
            require(visited.add(pageUrl)) { "" }
            val body = """<?xml version="1.0" encoding="utf-8"?><propfind xmlns="DAV:"><prop><resourcetype/><getcontentlength/><getlastmodified/></prop></propfind>"""
            execute(
                request(pageUrl, config).method("PROPFIND", body.toRequestBody(MediaTypeXml.toMediaType())).header("Depth", "1").build()
            ).use { response ->
                if (response.code == 404 || response.code == 410) {
                    require(pageIndex == 0) { "WebDAV 目录分页在读取中途返回 HTTP " + response.code + "" }
                    return children
                }
                if (!response.isSuccessful) error(response.code)
                val documentBytes = response.body?.bytes() ?: error("")
                require(documentBytes.size <= MaxMetadataBytes) { "" }
                val xmlText = String(documentBytes, Charsets.UTF_8)
                require(!Regex("<!DOCTYPE|<!ENTITY", RegexOption.IGNORE_CASE).containsMatchIn(xmlText)) {
                    ""
                }
                val factory = DocumentBuilderFactory.newInstance().apply {
                    isNamespaceAware = true
                    setFeatureIfSupported("http://apache.org/xml/features/disallow-doctype-decl", true)
                    setFeatureIfSupported("http://xml.org/sax/features/external-general-entities", false)
                    setFeatureIfSupported("http://xml.org/sax/features/external-parameter-entities", false)
                    setFeatureIfSupported("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                    runCatching { isXIncludeAware = false }
                    isExpandEntityReferences = false
                }
                val elements = factory.newDocumentBuilder().parse(documentBytes.inputStream()).getElementsByTagNameNS("*", "response")
                for (index in 0 until elements.length) {
                    val response = elements.item(index) as? Element ?: continue
                    val href = response.getElementsByTagNameNS("*", "href").item(0)?.textContent ?: continue
                    val resolved = resolveUrl(pageUrl, href)
                    if (resolved.trimEnd(*charArrayOf()) == pageUrl.trimEnd(*charArrayOf()) || !seen.add(resolved.trimEnd(*charArrayOf()))) continue
                    val directory = response.getElementsByTagNameNS("*", "collection").length > 0
                    val modified = response.getElementsByTagNameNS("*", "getlastmodified")
                        .item(0)?.textContent?.trim()
                        ?.let { raw ->
                            runCatching { ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }.getOrNull()
                        }
                    children += DavChild(resolved, directory, modified)
                    require(children.size <= MaxDavChildren) { "" }
                }
                next = nextLink(response.headers("Link"), pageUrl, url)
            }
            if (next == null) return children
        }
        throw IllegalArgumentException("")
    }

    private fun request(url: String, config: WebDavConfig): Request.Builder {
        val credential = Base64.encodeToString(
            "${config.username}:${config.password}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP
        )
        return Request.Builder()
            .url(url.canonicalWebDavUrl())
            .header("Authorization", "Basic $credential")
            .header("User-Agent", "Moji-Android/0.1")
    }

    private fun execute(request: Request): Response {
        val shouldRetry = request.method.uppercase() in retryableMethods
        var lastFailure: IOException? = null
        repeat(UploadAttempts) { attempt ->
            try {
                val response = client.newCall(request).execute()
                if (!shouldRetry || response.code !in transientStatusCodes) return response
                if (attempt == UploadAttempts - 1) {
                    val status = response.code
                    val retryAfter = response.header("Retry-After")
                    val bodySummary = response.body?.string()
                        ?.replace(Regex(""), " ")
                        ?.trim()
                        ?.take(100)
                    response.close()
                    val message = buildList {
                        add("" + request.method)
                        add("" + requestPath(request))
                        add("" + status)
                        if (!retryAfter.isNullOrBlank()) add("Retry-After=$retryAfter")
                        if (!bodySummary.isNullOrBlank()) add("" + bodySummary)
                    }.joinToString("")
                    throw if (status == 429 || status == 503) WebDavRateLimitException(message) else WebDavHttpException(message)
                } else {
                    val delayMs = retryDelayMillis(response, attempt)
                    Log.w("", "" + request.method + " " + requestPath(request) + "" + response.code + "" + delayMs + "")
                    response.close()
                    Thread.sleep(delayMs)
                }
            } catch (error: IOException) {
                // Failures that already carry the server's diagnosis are not retried.
                if (error is WebDavRateLimitException) {
                    throw error
                }
                if (error is WebDavHttpException || error is WebDavSecurityException) {
                    throw error
                }
                if (!shouldRetry || attempt == UploadAttempts - 1) throw IOException(
                    "" + request.method + "" + requestPath(request) + "" + (error.message ?: error::class.simpleName),
                    error,
                )
                lastFailure = error
                val delayMs = retryDelayMillis(null, attempt)
                Log.w("", "" + request.method + " " + requestPath(request) + "" + delayMs + "", error)
                Thread.sleep(delayMs)
            }
        }
        throw lastFailure ?: IOException("")
    }

    private fun requestPath(request: Request): String =
        request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()

    private fun retryDelayMillis(response: Response?, attempt: Int): Long {
        val retryAfterMillis = response?.header("Retry-After")?.toLongOrNull()?.times(1_000L)
        if (retryAfterMillis != null) return retryAfterMillis.coerceIn(1_000L, 10_000L)
        if (response?.code == 429 || response?.code == 503) return 2_000L
        return RetryDelaysMs[attempt]
    }

}
