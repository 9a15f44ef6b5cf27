// Stand-in for GitHub's release service and its two download mirrors, which UpdateChecker and UpdateInstaller call: an HTTPS server on the JDK's com.sun.net.httpserver that serves a folder of release files (releases list API, .apk and .sha256 downloads) under the real host names, with its own self-signed certificate.
package stubs.releases

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Serves the releases found in [releasesDir]: one sub-folder per release, named by its tag (e.g.
 * "v0.5.0"), holding the release notes in notes.md and the .apk file(s). Each .apk gets a
 * "<name>.sha256" asset computed from the file when the server starts (the moment of publishing).
 *
 * The app reaches it by host name only: api.github.com, github.com, gh-proxy.com and ghproxy.net
 * must resolve to 127.0.0.1 (the JVM's jdk.net.hosts.file, see src/test/resources/hosts) and
 * [trustStore] (the server's own certificate, PKCS12, password "changeit") must be the JVM's trust
 * store (javax.net.ssl.trustStore). The URLs carry no port, so it listens on 443 by default.
 */
class ReleaseStubServer(
    private val releasesDir: File,
    port: Int = 443,
    private val owner: String = "example-owner",
    private val repo: String = "moji-Android-release",
) {
    private class Asset(val name: String, val file: File?, val text: String?)

    private class Release(val tag: String, val notes: String, val publishedAt: String, val assets: List<Asset>)

    val trustStore: File get() = Certificate.trustStore

    private val releases: List<Release> = releasesDir.listFiles { file -> file.isDirectory }.orEmpty()
        .sortedByDescending { it.name }
        .map { dir ->
            val apks = dir.listFiles { file -> file.name.endsWith(".apk") }.orEmpty().sortedBy { it.name }
            Release(
                tag = dir.name,
                notes = File(dir, "notes.md").takeIf { it.isFile }?.readText().orEmpty(),
                publishedAt = Instant.ofEpochMilli(dir.lastModified()).toString(),
                assets = apks.flatMap { apk ->
                    listOf(Asset(apk.name, apk, null), Asset("${apk.name}.sha256", null, "${sha256(apk)}  ${apk.name}\n"))
                },
            )
        }

    private val server: HttpsServer

    init {
        server = bind(port)
        val keys = KeyStore.getInstance("PKCS12").apply { Certificate.keyStore.inputStream().use { load(it, PASSWORD) } }
        val context = SSLContext.getInstance("TLS")
        context.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD) }.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/") { exchange -> handle(exchange) }
    }

    val port: Int get() = server.address.port

    fun start(): ReleaseStubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            var url = "https://$host${exchange.requestURI.rawPath}"
            // The mirrors take the full GitHub URL as their path.
            if (host in MIRRORS) url = exchange.requestURI.rawPath.removePrefix("/")
            val (status, type, body) = answer(url)
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    private fun answer(url: String): Triple<Int, String, ByteArray> {
        val notFound = Triple(404, "application/json", """{"message":"Not Found"}""".toByteArray())
        if (url == "https://api.github.com/repos/$owner/$repo/releases") {
            return Triple(200, "application/json; charset=utf-8", releasesJson().toByteArray())
        }
        val prefix = "https://github.com/$owner/$repo/releases/download/"
        if (!url.startsWith(prefix)) return notFound
        val tag = URLDecoder.decode(url.removePrefix(prefix).substringBefore('/'), "UTF-8")
        val name = URLDecoder.decode(url.removePrefix(prefix).substringAfter('/'), "UTF-8")
        val asset = releases.firstOrNull { it.tag == tag }?.assets?.firstOrNull { it.name == name } ?: return notFound
        return Triple(200, "application/octet-stream", asset.file?.readBytes() ?: asset.text!!.toByteArray())
    }

    private fun releasesJson(): String = releases.joinToString(",", "[", "]") { release ->
        val assets = release.assets.joinToString(",", "[", "]") { asset ->
            val size = asset.file?.length() ?: asset.text!!.length.toLong()
            """{"name":${quote(asset.name)},"size":$size,"browser_download_url":""" +
                quote("https://github.com/$owner/$repo/releases/download/${release.tag}/${asset.name}") + "}"
        }
        """{"tag_name":${quote(release.tag)},"name":${quote(release.tag)},"body":${quote(release.notes)},""" +
            """"draft":false,"prerelease":false,"published_at":${quote(release.publishedAt)},""" +
            """"html_url":${quote("https://github.com/$owner/$repo/releases/tag/${release.tag}")},"assets":$assets}"""
    }

    private fun quote(value: String): String = buildString {
        append('"')
        for (char in value) {
            when {
                char == '"' -> append("\\\"")
                char == '\\' -> append("\\\\")
                char < ' ' -> append("\\u%04x".format(char.code))
                else -> append(char)
            }
        }
        append('"')
    }

    private fun sha256(file: File): String =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    // A self-signed certificate for the four host names, made with the JDK's keytool once per
    // process, and a trust store that holds only that certificate.
    private object Certificate {
        private val workDir: File = Files.createTempDirectory("release-stub").toFile().apply { deleteOnExit() }
        val keyStore = File(workDir, "server.p12").apply { deleteOnExit() }
        val trustStore = File(workDir, "trust.p12").apply { deleteOnExit() }

        init {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val names = (listOf("api.github.com", "github.com") + MIRRORS).joinToString(",") { "dns:$it" }
            run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=github.com", "-ext", "SAN=$names", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStore.path, "-storepass", String(PASSWORD))
            val certificate = File(workDir, "server.crt")
            run(keytool, "-exportcert", "-alias", "server", "-keystore", keyStore.path, "-storepass", String(PASSWORD),
                "-file", certificate.path)
            run(keytool, "-importcert", "-noprompt", "-alias", "release-stand-in", "-file", certificate.path,
                "-storetype", "PKCS12", "-keystore", trustStore.path, "-storepass", String(PASSWORD))
            certificate.delete()
        }

        private fun run(vararg command: String) {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().decodeToString()
            check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "keytool failed: $output" }
        }
    }

    // Port 443 may be held for a moment by another run's stand-in; wait for it rather than fail.
    private fun bind(port: Int): HttpsServer {
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                return HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port), 0)
            } catch (error: BindException) {
                if (System.currentTimeMillis() > deadline) throw error
                Thread.sleep(250)
            }
        }
    }

    companion object {
        val MIRRORS = listOf("gh-proxy.com", "ghproxy.net")
        private val PASSWORD = "changeit".toCharArray()
    }
}

/** Start: ReleaseStubServerKt <releases folder> [port]; prints the trust store to give the app's JVM. */
fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: ReleaseStubServerKt <releases folder> [port]" }
    val server = ReleaseStubServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 443).start()
    println(
        "release stand-in on 127.0.0.1:${server.port} for api.github.com, github.com, " +
            "${ReleaseStubServer.MIRRORS.joinToString()}; run the app's JVM with " +
            "-Djdk.net.hosts.file=<file mapping them to 127.0.0.1> " +
            "-Djavax.net.ssl.trustStore=${server.trustStore} -Djavax.net.ssl.trustStorePassword=changeit",
    )
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
}
