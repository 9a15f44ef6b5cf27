/*
 * Drives update checking, downloading and installing through MojiViewModel against a
 * ReleaseStubServer that serves a temporary releases directory with one folder per version tag.
 * Before each test, two releases are published, the server is started, the JVM trust store is
 * pointed at the server's certificate and a fresh view model is built. After each test, the server
 * is stopped, the folder is deleted and the previous trust properties are restored. checked and
 * installed start the view model's actions and wait on its UI state flags until the work finishes.
 */
package com.dorralin.moji.data

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.dorralin.moji.BuildConfig
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.awaitUi
import com.dorralin.moji.newTestViewModel
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.releases.ReleaseStubServer

/** Checking, downloading and installing an update through the view model, against the release stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val releases: File = Files.createTempDirectory("releases").toFile()
    /**
     * 64 KiB of a repeating byte pattern, so reversing it changes the content but not the size.
     */
    private val apkBytes = ByteArray(64 * 1024) { (it * 31).toByte() }
    private lateinit var server: ReleaseStubServer
    private lateinit var vm: MojiViewModel
    /**
     * Previous values, null when unset, so stop can put each one back or clear it.
     */
    private val savedTrust = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")
        .associateWith { System.getProperty(it) }

    @Before
    fun publish() {
        com.dorralin.moji.forgetFileProviderRoots()
        File(releases, "v0.4.2").apply { mkdirs() }.resolve("notes.md").writeText("旧版本")
        // 0.5.0 has release notes and an APK; 0.4.2 has only notes.
        File(releases, "v0.5.0").apply { mkdirs() }.also {
            it.resolve("notes.md").writeText("新增消息中心")
            it.resolve("moji-0.5.0.apk").writeBytes(apkBytes)
        }
        server = ReleaseStubServer(releases).start()
        // Host-level trust: the stand-in's own certificate is the JVM's trust store.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        vm = newTestViewModel(app)
    }

    @After
    fun stop() {
        server.stop()
        releases.deleteRecursively()
        savedTrust.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

    private fun checked(): MojiUiState {
        vm.checkForUpdates()
        // Blocks until the view model reports that checking has finished.
        return vm.awaitUi("update checked") { !it.updateChecking }
    }

    private fun installed(): MojiUiState {
        // Downloading needs the update info from a successful check, so the check is asserted
        // first.
        assertNotNull(checked().updateInfo)
        vm.downloadAndInstallUpdate(app)
        return vm.awaitUi("update downloaded") { !it.updateDownloading }
    }

    @Test
    fun newerReleaseIsOfferedAndSameVersionIsUpToDate() {
        val info = checked().updateInfo!!
        assertTrue(info.updateAvailable)
        assertEquals("0.5.0", info.latestVersion)
        assertEquals("新增消息中心", info.releaseNotes)
        assertEquals("https://github.com/example-owner/moji-Android-release/releases/download/v0.5.0/moji-0.5.0.apk", info.apkUrl)
        assertTrue(info.apkSha256Url!!.endsWith("/moji-0.5.0.apk.sha256"))

        // With the installed version as the newest release published, the app is up to date.
        server.stop()
        File(releases, "v0.5.0").deleteRecursively()
        server = ReleaseStubServer(releases).start()
        val same = checked().updateInfo!!
        assertEquals(BuildConfig.VERSION_NAME, same.latestVersion)
        assertFalse(same.updateAvailable)
    }

    @Test
    fun checkedApkIsHandedToTheInstaller() {
        // Allows install requests, so the flow goes on to start the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertNull(installed().updateError)

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is shared through the app's file provider from cache/updates, with read
        // permission granted to the receiving app.
        assertEquals("content://com.dorralin.moji.fileprovider/updates/moji-0.5.0.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apkBytes, File(app.cacheDir, "updates/moji-0.5.0.apk").readBytes())
    }

    @Test
    fun apkNotMatchingItsSha256IsRefused() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertNotNull(checked().updateInfo)
        // The file changes after its checksum was published.
        File(releases, "v0.5.0/moji-0.5.0.apk").writeBytes(apkBytes.reversedArray())
        vm.downloadAndInstallUpdate(app)

        assertEquals("安装包校验失败，请重新下载", vm.awaitUi("download") { !it.updateDownloading }.updateError)
        assertNull(shadowOf(app).nextStartedActivity)
        // The refused download is deleted from the cache and no activity is started.
        assertFalse(File(app.cacheDir, "updates/moji-0.5.0.apk").exists())
    }
}
