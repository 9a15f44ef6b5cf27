package com.dorralin.moji.data

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateChecker(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
) {
    // Tries each mirror in turn and rethrows the last failure if none succeeds.
    suspend fun check(currentVersion: String): AppUpdateInfo = withContext(Dispatchers.IO) {
        var lastError: Exception? = null
        for (url in mirroredGitHubUrls(RELEASES_API)) {
            try {
                // Parse failures also fall through to the next mirror.
                return@withContext fetchRelease(url, currentVersion)
            } catch (error: Exception) {
                // Cancellation must propagate; catching it would keep trying mirrors after
                // cancellation.
                if (error is CancellationException) throw error
                lastError = error
            }
        }
        // lastError is null only when there are no mirror URLs to try.
        throw lastError ?: IllegalStateException("检查更新失败")
    }

    private fun fetchRelease(url: String, currentVersion: String): AppUpdateInfo {
        val request = Request.Builder().url(url)
            .header("Accept", "application/vnd.github+json")
            .header("User-Agent", "Moji-Android/$currentVersion")
            .header("X-GitHub-Api-Version", "2022-11-28")
            .build()
        // use closes the response on every path, including the error() throws.
        client.newCall(request).execute().use { response ->
            if (response.code == 404) error("暂未发布 Android 安装包")
            // Only a 403 whose remaining-quota header is exactly "0" counts as rate limiting;
            // other 403s get the generic error.
            if (response.code == 403 && response.header("X-RateLimit-Remaining") == "0") {
                error("更新检查过于频繁，请稍后再试")
            }
            if (!response.isSuccessful) error("检查更新失败 HTTP ${response.code}")
            val bytes = response.body?.bytes() ?: error("更新服务返回空内容")
            // The whole body is read before this check; the limit is 2,097,152 bytes.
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
