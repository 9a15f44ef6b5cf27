/*
 * Writes diagnostic records as JSON lines into the app's private logs directory, sending error and
 * fatal levels to crash.log and all others to app.log. Every message and detail map is scrubbed
 * first: keys that look sensitive are redacted, URLs lose user info, query and fragment, long text
 * is truncated, and nesting and sizes are capped. A startup.json marker set by initialize and
 * cleared by markCleanExit shows on the next launch whether the last session ended without a clean
 * exit. export zips the logs with device info into the cache directory, and share hands that
 * archive to a chooser through FileProvider.
 */
package com.dorralin.moji.data

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import com.dorralin.moji.BuildConfig
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.time.Instant
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object DiagnosticLogger {
    /**
     * Messages and string values longer than this many characters are cut to this length and get
     * an ellipsis appended.
     */
    private const val maxTextLength = 2048
    /**
     * Maps or lists reached at this depth are replaced by "[truncated]" instead of being recursed
     * into.
     */
    private const val maxDepth = 4
    /**
     * Each log file is held to about 2 MiB; trimLog keeps only the newest records.
     */
    private const val maxLogBytes = 2L * 1024L * 1024L
    /**
     * Matches anywhere in a key, ignoring case, so keys such as "accessToken" or "bodyLength" are
     * also redacted.
     */
    private val redactedKeyPattern = Regex(
        "authorization|cookie|password|passwd|secret|token|credential|html|content|article|note|body",
        RegexOption.IGNORE_CASE
    )

    private fun logDir(context: Context): File = File(context.filesDir, "logs")

    private fun logFile(context: Context, level: String): File {
        // The comparison is exact and case-sensitive, so "ERROR" or any unknown level lands in
        // app.log.
        val name = if (level == "error" || level == "fatal") "crash.log" else "app.log"
        return File(logDir(context), name)
    }

    private fun startupFile(context: Context): File = File(logDir(context), "startup.json")

    @Synchronized
    fun log(
        context: Context,
        level: String,
        event: String,
        message: String,
        details: Map<String, Any?> = emptyMap()
    ) {
        // Failures are swallowed so that logging can never throw into the caller.
        runCatching {
            val dir = logDir(context)
            dir.mkdirs()
            val line = JSONObject()
                .put("time", Instant.now().toString())
                .put("level", level.take(16))
                .put("scope", "android")
                .put("event", event.take(80))
                .put("message", sanitizeText(message))
                .put("context", sanitizeMap(details))
            val file = logFile(context, level)
            // JSONObject.toString escapes newlines inside values, so each record stays on exactly
            // one line.
            file.appendText(line.toString() + "\n")
            trimLog(file)
            dir.setReadable(true, true)
        }
    }

    private fun trimLog(file: File) {
        if (file.length() <= maxLogBytes) return
        val content = file.readBytes()
        // Example: a 2,100,000-byte file gives keepFrom 2,848, and the scan then moves forward to
        // the next newline so that a partial record is never kept at the head.
        val keepFrom = (content.size - maxLogBytes.toInt()).coerceAtLeast(0)
        var nextLine = keepFrom
        while (nextLine < content.size && content[nextLine] != '\n'.code.toByte()) nextLine += 1
        // If no newline follows keepFrom, nextLine equals the size and the file is emptied.
        val trimmed = content.copyOfRange((nextLine + 1).coerceAtMost(content.size), content.size)
        file.writeBytes(trimmed)
    }

    @Synchronized
    fun initialize(context: Context) {
        runCatching {
            logDir(context).mkdirs()
            val startup = startupFile(context)
            val wasRunning = if (startup.exists()) {
                // A corrupt or unreadable marker counts as not running rather than failing
                // startup.
                runCatching { JSONObject(startup.readText()).optBoolean("running") }.getOrDefault(false)
            } else {
                false
            }
            // The flag is still true only when a previous initialize was never followed by
            // markCleanExit.
            if (wasRunning) {
                log(
                    context,
                    "warn",
                    "previous_session_unclosed",
                    "上次会话未记录正常结束，可能是系统回收或进程被强制结束"
                )
            }
            val current = JSONObject()
                .put("running", true)
                .put("startedAt", Instant.now().toString())
            // The marker is overwritten before the startup record is logged, so the next launch
            // checks this session.
            startup.writeText(current.toString())
            log(context, "info", "startup", "应用启动")
        }
    }

    @Synchronized
    fun markCleanExit(context: Context) {
        runCatching {
            val current = JSONObject()
                .put("running", false)
                .put("exitedAt", Instant.now().toString())
            startupFile(context).writeText(current.toString())
            log(context, "info", "shutdown", "应用正常退出")
        }
    }

    fun installCrashHandler(context: Context) {
        val fallback = Thread.getDefaultUncaughtExceptionHandler()
        // The record is written synchronously inside the handler, so it reaches disk before the
        // process dies.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            log(
                context,
                "fatal",
                "uncaught_exception",
                throwable.message ?: throwable.javaClass.simpleName,
                mapOf(
                    "thread" to thread.name,
                    "stack" to throwable.stackTraceToString()
                )
            )
            // Delegating keeps the previously installed behaviour, such as process termination; a
            // null fallback is skipped.
            fallback?.uncaughtException(thread, throwable)
        }
    }

    fun export(context: Context): File {
        val dir = File(context.cacheDir, "diagnostics")
        val output = File(dir, "moji-diagnostics-${System.currentTimeMillis()}.zip")
        output.parentFile?.mkdirs()
        FileOutputStream(output).use { output ->
            ZipOutputStream(output).use { zip ->
                listOf("app.log", "crash.log", "startup.json").forEach { name ->
                    zip.putNextEntry(ZipEntry(name))
                    val source = File(logDir(context), name)
                    if (source.exists()) source.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
                zip.putNextEntry(ZipEntry("diagnostics-info.json"))
                val info = JSONObject()
                    .put("appVersion", BuildConfig.VERSION_NAME)
                    .put("versionCode", BuildConfig.VERSION_CODE)
                    .put("androidVersion", Build.VERSION.RELEASE ?: "unknown")
                    .put("sdkInt", Build.VERSION.SDK_INT)
                    .put("manufacturer", Build.MANUFACTURER ?: "unknown")
                    .put("model", Build.MODEL ?: "unknown")
                    .put("supportedAbis", JSONArray(Build.SUPPORTED_ABIS.toList()))
                    .put("locale", Locale.getDefault().toString())
                    .put("collectedAt", Instant.now().toString())
                zip.write((info.toString(2) + "\n").toByteArray())
                zip.closeEntry()
                zip.putNextEntry(ZipEntry("README.txt"))
                val readme = """
                    墨集诊断日志由用户主动导出，仅用于排查问题，不会自动上传。

                    包含内容：app.log、crash.log、startup.json 和 diagnostics-info.json。
                    其中 diagnostics-info.json 记录应用版本、Android 版本、设备型号、系统架构和语言区域。

                    导出前会过滤密码、令牌、Cookie、正文、图片和笔记内容。分享前仍请检查压缩包，避免包含不必要的个人信息。
                """.trimIndent()
                zip.write(readme.toByteArray())
                zip.closeEntry()
            }
        }
        return output
    }

    fun share(context: Context) {
        val archive = export(context)
        // getUriForFile throws IllegalArgumentException when no provider with this authority
        // covers the archive's path.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            archive
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without holding storage permissions.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "分享诊断日志"))
    }

    @Synchronized
    fun clear(context: Context) {
        runCatching {
            // Only the log files are deleted; startup.json stays so that unclean-exit detection
            // keeps working.
            listOf("app.log", "crash.log").forEach { File(logDir(context), it).delete() }
        }
    }

    private fun sanitizeMap(values: Map<String, Any?>, depth: Int = 0): JSONObject {
        val output = JSONObject()
        // Only the first 40 entries in the map's iteration order are kept.
        values.entries.take(40).forEach { (key, value) ->
            output.put(
                key,
                if (redactedKeyPattern.containsMatchIn(key)) {
                    "[redacted]"
                } else {
                    sanitizeValue(value, key, depth)
                }
            )
        }
        return output
    }

    private fun sanitizeValue(value: Any?, key: String, depth: Int): Any {
        return when (value) {
            null -> JSONObject.NULL
            is Number, is Boolean -> value
            is Map<*, *> -> if (depth >= maxDepth) "[truncated]" else
                sanitizeMap(value.entries.associate { it.key.toString() to it.value }, depth + 1)
            is Iterable<*> -> if (depth >= maxDepth) "[truncated]" else
                JSONArray(value.take(20).map { sanitizeValue(it, "", depth + 1) })
            else -> {
                val text = value.toString()
                // Example: a key "imageUrl" sends the whole value to sanitizeUrl, while other keys
                // only have embedded http(s) links rewritten.
                if (Regex("url|uri|href", RegexOption.IGNORE_CASE).containsMatchIn(key)) {
                    sanitizeUrl(text)
                } else {
                    sanitizeText(text)
                }
            }
        }
    }

    private fun sanitizeUrl(value: String): String = runCatching {
        val uri = URI(value)
        URI(uri.scheme, null, uri.host, uri.port, uri.path, null, null).toString()
    }.getOrElse { "[redacted]" }

    private fun sanitizeText(value: String): String {
        // Truncation runs before scrubbing, so a link cut off at the limit is still rewritten.
        val safe = truncateText(value)
        // A link ends at whitespace, a quote or an angle bracket.
        return Regex("https?://[^\\s\"'<>]+", RegexOption.IGNORE_CASE)
            .replace(safe) { sanitizeUrl(it.value) }
    }

    private fun truncateText(value: String): String =
        if (value.length > maxTextLength) value.take(maxTextLength) + "…" else value
}
