package com.dorralin.moji.data

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource

/**
 * A real WebDAV server for the sync tests: Debian's Apache httpd (package apache2) with mod_dav and
 * mod_dav_fs, basic auth from an htpasswd file, on a free loopback port, with its own config and
 * document root in a temporary folder. Started before and stopped after each test (the start runs
 * one on a given port).
 */
class ApacheWebDavServer(private val fixedPort: Int = 0) : ExternalResource() {
    val user = "moji"
    val password = "app-password-1"
    lateinit var baseUrl: String
    lateinit var root: File
    private lateinit var folder: File
    private var process: Process? = null

    public override fun before() {
        folder = Files.createTempDirectory("moji-webdav").toFile()
        root = File(folder, "www/dav").apply { mkdirs() }
        // {SHA} entries are read by mod_authn_file like those htpasswd -s writes.
        val sha = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(password.toByteArray()))
        File(folder, "htpasswd").writeText("$user:{SHA}$sha\n")
        val port = ServerSocket(fixedPort, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val modules = "/usr/lib/apache2/modules"
        val conf = File(folder, "httpd.conf")
        conf.writeText(
            """
            ServerRoot "${folder.path}"
            ServerName 127.0.0.1
            Listen 127.0.0.1:$port
            LoadModule mpm_event_module $modules/mod_mpm_event.so
            LoadModule authz_core_module $modules/mod_authz_core.so
            LoadModule authn_core_module $modules/mod_authn_core.so
            LoadModule authn_file_module $modules/mod_authn_file.so
            LoadModule auth_basic_module $modules/mod_auth_basic.so
            LoadModule authz_user_module $modules/mod_authz_user.so
            LoadModule dav_module $modules/mod_dav.so
            LoadModule dav_fs_module $modules/mod_dav_fs.so
            PidFile ${folder.path}/httpd.pid
            ErrorLog ${folder.path}/error.log
            DavLockDB ${folder.path}/DavLock
            DocumentRoot ${folder.path}/www
            <Directory ${root.path}>
              Dav On
              AuthType Basic
              AuthName "moji"
              AuthUserFile ${folder.path}/htpasswd
              Require valid-user
            </Directory>
            """.trimIndent() + "\n"
        )
        folder.walk().forEach { it.setWritable(true, false) }
        process = ProcessBuilder("/usr/sbin/apache2", "-f", conf.path, "-DFOREGROUND")
            .redirectErrorStream(true)
            .redirectOutput(File(folder, "console.log"))
            .start()
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break
            check(process!!.isAlive) { "apache2 ended: " + File(folder, "console.log").readText() }
            check(System.currentTimeMillis() < deadline) { "apache2 did not start" }
            Thread.sleep(50)
        }
        baseUrl = "http://127.0.0.1:$port/dav/"
    }

    public override fun after() {
        process?.let { running ->
            running.destroy()
            if (!running.waitFor(10, TimeUnit.SECONDS)) running.destroyForcibly().waitFor()
        }
        folder.deleteRecursively()
    }

    fun config(password: String = this.password) = WebDavConfig(baseUrl, user, password)

    fun file(path: String) = File(root, path)
}

/**
 * A second app installation on the same Robolectric application: its own files, databases and
 * shared preferences under a separate folder, so a second MojiRepository acts as another device.
 */
class SecondDeviceContext(base: Context, private val device: String) : ContextWrapper(base) {
    private val home = File(base.filesDir.parentFile, "device-$device")
    override fun getApplicationContext(): Context = this
    override fun getFilesDir(): File = File(home, "files").apply { mkdirs() }
    override fun getCacheDir(): File = File(home, "cache").apply { mkdirs() }
    override fun getNoBackupFilesDir(): File = File(home, "no_backup").apply { mkdirs() }
    override fun getDataDir(): File = home.apply { mkdirs() }
    override fun getDatabasePath(name: String): File = File(File(home, "databases").apply { mkdirs() }, name)
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("device-$device-$name", mode)
}
