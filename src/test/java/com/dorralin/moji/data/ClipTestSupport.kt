package com.dorralin.moji.data

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Serves the pages and images a clip test puts in it from 127.0.0.1 on a free port. */
class ClipPageServer : AutoCloseable {
    private val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val file = files[exchange.requestURI.path]
            if (file == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", file.first)
                exchange.sendResponseHeaders(200, file.second.size.toLong())
                exchange.responseBody.use { it.write(file.second) }
            }
            exchange.close()
        }
        executor = Executors.newCachedThreadPool()
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun page(path: String, html: String) = put(path, "text/html; charset=utf-8", html.toByteArray())

    fun put(path: String, type: String, bytes: ByteArray) {
        files[path] = type to bytes
    }

    override fun close() = server.stop(0)
}

/**
 * Runs [block] off the main thread while this (the main) thread turns Robolectric's paused main
 * looper, so WebView work and the extractor's delays and timeouts on Dispatchers.Main go ahead.
 */
fun <T> whileMainLooperRuns(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    while (!result.isCompleted) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    return runBlocking { result.await() }
}

/** A 1×1 PNG. */
val CLIP_PNG_BYTES: ByteArray = java.util.Base64.getDecoder()
    .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
