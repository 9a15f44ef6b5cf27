/*
 * Finds the newest app release on GitHub, trying proxy mirrors before the direct address. check
 * walks the URLs from mirroredGitHubUrls, and fetchRelease validates the status and size of each
 * response. parseReleaseList then picks the highest valid tag and hands it to parseUpdateRelease,
 * which builds AppUpdateInfo with only repository-hosted links. When an update exists,
 * collectReleaseNotes merges the notes of every version between the installed and latest one. All
 * ordering uses compareVersions on trimmed strings with a leading v removed.
 */
package com.dorralin.moji.data

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Default timeouts of 12 s to connect and 20 s to read limit how long one stalled mirror delays
 * the next.
 */
class UpdateChecker(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
) {
    // Tries each mirror in turn and rethrows the last failure if none succeeds.
    suspend fun check(currentVersion: String): AppUpdateInfo = withContext(Dispatchers.IO) {
        // Only the last failure survives, which is always from the direct GitHub URL since it
        // comes last.
        var lastError: Exception? = null
        for (url in mirroredGitHubUrls(RELEASES_API)) {
            try {
                return@withContext fetchRelease(url, currentVersion)
            } catch (error: Exception) {
                // Cancellation is rethrown so a cancelled coroutine stops instead of trying the
                // next mirror.
                if (error is CancellationException) throw error
                lastError = error
            }
        }
        throw lastError ?: IllegalStateException("检查更新失败")
    }

    private fun fetchRelease(url: String, currentVersion: String): AppUpdateInfo {
        val request = Request.Builder().url(url)
            .header("Accept", "application/vnd.github+json")
            .header("User-Agent", "Moji-Android/$currentVersion")
            .header("X-GitHub-Api-Version", "2022-11-28")
            .build()
        // A 404 and a 403 with zero remaining rate limit get their own messages; any other non-2xx
        // status reports its code.
        client.newCall(request).execute().use { response ->
            if (response.code == 404) error("暂未发布 Android 安装包")
            if (response.code == 403 && response.header("X-RateLimit-Remaining") == "0") {
                error("更新检查过于频繁，请稍后再试")
            }
            if (!response.isSuccessful) error("检查更新失败 HTTP ${response.code}")
            val bytes = response.body?.bytes() ?: error("更新服务返回空内容")
            // The limit is checked after the whole body is read, so it stops oversized JSON from
            // being parsed, not from being downloaded.
            require(bytes.size <= MAX_RELEASE_RESPONSE_BYTES) { "更新信息体积异常" }
            return parseReleaseList(bytes.decodeToString(), currentVersion)
        }
    }

    companion object {
        private const val RELEASES_API = "https://api.github.com/repos/example-owner/moji-Android-release/releases?per_page=100"
        private const val MAX_RELEASE_RESPONSE_BYTES = 2 * 1024 * 1024
        const val RELEASES_URL = "https://github.com/example-owner/moji-Android-release/releases"
    }
}

private const val GITHUB_PROXY_PREFIX = "https://gh-proxy.com/"
private const val GHPROXY_NET_PREFIX = "https://ghproxy.net/"

/**
 * Requires exactly three numeric parts plus an optional hyphenated suffix: 1.4.2 and 1.4.2-beta.1
 * match, but 1.4 does not.
 */
private val VERSION_PATTERN = Regex("""^\d+\.\d+\.\d+(?:-[0-9A-Za-z.-]+)?$""")

/**
 * Any host but GitHub is rejected; proxied copies come first and the plain URL last, which fixes
 * the order in which check tries them.
 */
fun mirroredGitHubUrls(url: String): List<String> {
    require(
        url.startsWith("https://github.com/") ||
            url.startsWith("https://api.github.com/"),
    ) { "仅支持官方 GitHub 更新地址" }
    return listOf(
        "$GITHUB_PROXY_PREFIX$url",
        "$GHPROXY_NET_PREFIX$url",
        url,
    ).distinct()
}

fun parseReleaseList(json: String, currentVersion: String): AppUpdateInfo {
    val releases = JSONArray(json)
    // The release with the highest valid version is treated as the latest one.
    var latestRelease: JSONObject? = null
    var latestReleaseVersion: String? = null
    // Collects (version, body) for every valid tag while tracking the highest; the strict
    // greater-than keeps the first of two equal tags.
    val notesByVersion = buildList {
        for (index in 0 until releases.length()) {
            val release = releases.optJSONObject(index) ?: continue
            val version = release.optString("tag_name").normalizeVersion()
            if (VERSION_PATTERN.matches(version)) {
                add(version to release.optString("body"))
                val previousVersion = latestReleaseVersion
                if (previousVersion == null || compareVersions(version, previousVersion) > 0) {
                    latestRelease = release
                    latestReleaseVersion = version
                }
            }
        }
    }
    val release = latestRelease
        ?: throw IllegalStateException("更新版本号无效")
    // Reparsing the chosen release applies the same URL and asset checks as a single-release
    // response.
    val info = parseUpdateRelease(release.toString(), currentVersion)
    if (!info.updateAvailable) return info
    val notes = collectReleaseNotes(
        entries = notesByVersion,
        currentVersion = currentVersion,
        latestVersion = info.latestVersion,
    )
    return if (notes.isBlank()) info else info.copy(releaseNotes = notes)
}

fun collectReleaseNotes(
    entries: List<Pair<String, String>>,
    currentVersion: String,
    latestVersion: String,
): String {
    val current = currentVersion.normalizeVersion()
    val latest = latestVersion.normalizeVersion()
    // Keeps non-blank notes above current and up to latest, oldest first: with current 1.0.0,
    // latest 1.2.0 and entries 0.9.0, 1.1.0 and 1.2.0, the result is the 1.1.0 notes, a blank
    // line, then the 1.2.0 notes.
    return entries
        .filter { it.second.isNotBlank() }
        .filter { (version) ->
            compareVersions(version, current) > 0 && compareVersions(version, latest) <= 0
        }
        .sortedWith { left, right -> compareVersions(left.first, right.first) }
        .joinToString("\n\n") { (_, notes) -> notes.trim() }
}

fun parseUpdateRelease(json: String, currentVersion: String): AppUpdateInfo {
    val release = JSONObject(json)
    val latestVersion = release.optString("tag_name").normalizeVersion()
    require(VERSION_PATTERN.matches(latestVersion)) { "更新版本号无效" }
    // A release page outside the release repository makes parsing fail.
    val releaseUrl = release.optString("html_url").takeIf {
        it.startsWith("https://github.com/example-owner/moji-Android-release/")
    } ?: throw IllegalStateException("更新页面地址无效")

    var downloadUrl: String? = null
    var checksumUrl: String? = null
    val assets = release.optJSONArray("assets")
    if (assets != null) {
        for (index in 0 until assets.length()) {
            val asset = assets.optJSONObject(index) ?: continue
            val name = asset.optString("name")
            val url = asset.optString("browser_download_url")
            // Later matching assets overwrite earlier ones, so the last .apk and the last .sha256
            // win; either link stays null if none qualifies.
            if (name.endsWith(".apk", ignoreCase = true) &&
                url.startsWith("https://github.com/example-owner/moji-Android-release/")) {
                downloadUrl = url
            }
            if (name.endsWith(".sha256", ignoreCase = true) &&
                url.startsWith("https://github.com/example-owner/moji-Android-release/")) {
                checksumUrl = url
            }
        }
    }

    val currentNormalized = currentVersion.normalizeVersion()
    return AppUpdateInfo(
        currentVersion = currentNormalized,
        latestVersion = latestVersion,
        updateAvailable = compareVersions(latestVersion, currentVersion) > 0,
        releaseNotes = release.optString("body").trim(),
        releaseUrl = releaseUrl,
        apkUrl = downloadUrl,
        apkSha256Url = checksumUrl,
        publishedAt = release.optString("published_at").takeIf { it.isNotBlank() },
    )
}

fun compareVersions(left: String, right: String): Int {
    // Only the part before the first hyphen is compared numerically, with non-integer or missing
    // segments counted as 0: v1.10.0 beats 1.9.3 because 10 > 9.
    val parsedLeft = left.normalizeVersion().substringBefore('-').split('.').map {
        it.toIntOrNull() ?: 0
    }
    val parsedRight = right.normalizeVersion().substringBefore('-').split('.').map {
        it.toIntOrNull() ?: 0
    }
    for (index in 0 until maxOf(parsedLeft.size, parsedRight.size)) {
        val compared = parsedLeft.getOrElse(index) { 0 }.compareTo(parsedRight.getOrElse(index) { 0 })
        if (compared != 0) return compared
    }
    // On numeric equality a pre-release ranks lower (1.2.0-beta < 1.2.0); otherwise the normalized
    // strings are compared lexicographically.
    val leftPreRelease = left.normalizeVersion().contains('-')
    val rightPreRelease = right.normalizeVersion().contains('-')
    return when {
        leftPreRelease && !rightPreRelease -> -1
        !leftPreRelease && rightPreRelease -> 1
        else -> left.normalizeVersion().compareTo(right.normalizeVersion())
    }
}

private fun String.normalizeVersion(): String = trim().removePrefix("v").removePrefix("V")
