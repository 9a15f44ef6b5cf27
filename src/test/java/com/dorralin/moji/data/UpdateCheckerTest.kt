package com.dorralin.moji.data

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.dorralin.moji.BuildConfig
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.releases.ReleaseStubServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val releases: File = Files.createTempDirectory("releases").toFile()
    private val apkBytes = ByteArray(64 * 1024) { (it * 31).toByte() }
    private lateinit var server: ReleaseStubServer
    private val savedTrust = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")
        .associateWith { System.getProperty(it) }

    @Before
    fun publish() {
        com.dorralin.moji.forgetFileProviderRoots()
        File(releases, "v0.4.2").apply { mkdirs() }.resolve("notes.md").writeText("旧版本")
        File(releases, "v0.5.0").apply { mkdirs() }.also {
            it.resolve("notes.md").writeText("新增消息中心")
            it.resolve("moji-0.5.0.apk").writeBytes(apkBytes)
        }
        server = ReleaseStubServer(releases).start()
        // Host-level trust: the stand-in's own certificate is the JVM's trust store.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    }

    @After
    fun stop() {
        server.stop()
        releases.deleteRecursively()
        savedTrust.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

    @Test
    fun newerReleaseIsOfferedAndSameVersionIsUpToDate() = runBlocking {
        val info = UpdateChecker().check(BuildConfig.VERSION_NAME)
        assertTrue(info.updateAvailable)
        assertEquals("0.5.0", info.latestVersion)
        assertEquals("新增消息中心", info.releaseNotes)
        assertEquals("https://github.com/example-owner/moji-Android-release/releases/download/v0.5.0/moji-0.5.0.apk", info.apkUrl)
        assertTrue(info.apkSha256Url!!.endsWith("/moji-0.5.0.apk.sha256"))

        val same = UpdateChecker().check("0.5.0")
        assertFalse(same.updateAvailable)
    }

    @Test
    fun checkedApkIsHandedToTheInstaller() = runBlocking {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val info = UpdateChecker().check(BuildConfig.VERSION_NAME)
        UpdateInstaller().downloadAndInstall(app, info)

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.dorralin.moji.fileprovider/updates/moji-0.5.0.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apkBytes, File(app.cacheDir, "updates/moji-0.5.0.apk").readBytes())
    }

    @Test
    fun apkNotMatchingItsSha256IsRefused() = runBlocking {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val info = UpdateChecker().check(BuildConfig.VERSION_NAME)
        // The file changes after its checksum was published.
        File(releases, "v0.5.0/moji-0.5.0.apk").writeBytes(apkBytes.reversedArray())

        val failure = runCatching { UpdateInstaller().downloadAndInstall(app, info) }.exceptionOrNull()
        assertEquals("安装包校验失败，请重新下载", failure?.message)
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(File(app.cacheDir, "updates/moji-0.5.0.apk").exists())
    }

    @Test
    fun missingInstallPermissionIsAskedForFirst() = runBlocking {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val info = UpdateChecker().check(BuildConfig.VERSION_NAME)

        assertTrue(runCatching { UpdateInstaller().downloadAndInstall(app, info) }.isFailure)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.dorralin.moji", intent.data.toString())
    }
}
