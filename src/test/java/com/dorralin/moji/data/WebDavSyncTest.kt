/*
 * Runs WebDAV sync end to end between repositories and an ApacheWebDavServer rule, with a keystore
 * rule for encrypted credentials. device returns a repository on the application context or, when
 * given a name, on a SecondDeviceContext, so two devices keep separate local state in one process.
 * Each test connects a device by saving the server's config, sets a baseline with uploadSnapshot
 * or restoreSnapshot, and then exchanges change packets through sync, checking the server's files
 * and each device's notes. The tests cover connection checks, first upload, restore with editor
 * images, conflict copies, forced snapshot restore, packet quarantine and cleanup of missing
 * assets.
 */
package com.dorralin.moji.data

import android.app.Application
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreRule

@RunWith(RobolectricTestRunner::class)
class WebDavSyncTest {
    @get:Rule val keystore = AndroidKeyStoreRule()
    @get:Rule val server = ApacheWebDavServer()

    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun device(name: String? = null): MojiRepository =
        MojiRepository(if (name == null) app else SecondDeviceContext(app, name))

    /**
     * Saves the server's config on this repository's WebDavSync and returns that same instance.
     */
    private fun MojiRepository.connect(): WebDavSync = webDavSync.also { it.saveConfig(server.config()) }

    private fun MojiRepository.noteTitles(): List<String> = database.listNotes().map { it.title }

    /**
     * Stores 600 image bytes that vary with seed, so different seeds give different content, and
     * creates a note that embeds the image by its asset URL.
     */
    private suspend fun MojiRepository.noteWithImage(title: String, seed: Int): ContentAssetRef {
        val image = persistEditorImage(ByteArray(600) { (it * seed).toByte() }, "image/webp", "")!!
        createNote(title, "<p>$title</p><img src=\"${image.url}\">")
        return image
    }

    @Test
    fun savesConfigAndTestsConnection() = runBlocking {
        val sync = device().connect()
        assertEquals(server.baseUrl, sync.config().baseUrl)
        // A successful check returns a message with a fixed success prefix.
        assertTrue(sync.testConnection().startsWith("WebDAV 连接成功"))
        // The read/write probe file is removed again.
        assertTrue(File(server.root, "moji/changes").walk().none { it.name.startsWith("moji-connection-test-") })

        sync.saveConfig(server.config(password = "wrong"))
        val denied = assertThrows(IOException::class.java) { runBlocking { sync.testConnection() } }
        // A wrong password surfaces as an IOException whose message carries the HTTP 401 status.
        assertTrue(denied.message!!, denied.message!!.contains("401"))

        sync.saveConfig(WebDavConfig("", server.user, server.password))
        val empty = assertThrows(IllegalArgumentException::class.java) { runBlocking { sync.testConnection() } }
        // An empty address is refused with IllegalArgumentException and a fixed message.
        assertEquals("请先填写 WebDAV 地址、用户名和密码", empty.message)
    }

    @Test
    fun firstSyncUploadsLocalContent() = runBlocking {
        val phone = device()
        phone.createNote("第一篇", "<p>正文</p>")
        val sync = phone.connect()
        // Until the user picks upload or restore, sync refuses to run.
        assertThrows(SyncBaselineChoiceRequired::class.java) { runBlocking { sync.sync() } }

        // Uploading a snapshot sets the baseline: the database file and a manifest holding its
        // hash are written under moji.
        assertTrue(sync.uploadSnapshot().ok)
        assertTrue(server.file("moji/moji.sqlite").length() > 0)
        assertTrue(server.file("moji/sync-manifest.json").readText().contains("snapshotSha256"))

        phone.createNote("第二篇", "<p>又一篇</p>")
        val result = sync.sync()
        assertTrue(result.message, result.ok)
        // After the baseline, sync uploads only the new note, counted as one change and written as
        // a packet in this device's changes folder.
        assertEquals(1, result.uploaded)
        val packets = server.file("moji/changes/${sync.preferences.deviceId()}").listFiles()!!
        assertTrue(packets.any { it.readText().contains("第二篇") })
    }

    @Test
    fun secondDeviceSyncsDownNotesAndEditorImage() = runBlocking {
        val phone = device()
        val firstImage = phone.noteWithImage("带图笔记", 3)
        assertTrue(phone.connect().uploadSnapshot().ok)

        val tablet = device("tablet")
        // The second device restores from the snapshot instead of uploading its own, and receives
        // both the note and its image asset.
        val restored = tablet.connect().restoreSnapshot()
        assertTrue(restored.message, restored.ok)
        assertTrue("带图笔记" in tablet.noteTitles())
        assertNotNull(tablet.readAsset(firstImage.url))

        // A later note with a new image travels as a change packet plus the asset file.
        val secondImage = phone.noteWithImage("第二张图", 7)
        // The phone pushes the new note and image; the tablet's sync then pulls both.
        assertTrue(phone.webDavSync.sync().ok)
        val result = tablet.webDavSync.sync()
        assertTrue(result.message, result.ok)
        assertTrue("第二张图" in tablet.noteTitles())
        assertTrue(tablet.readAsset(secondImage.url)!!.second.contentEquals(phone.readAsset(secondImage.url)!!.second))
    }

    @Test
    fun concurrentEditsKeepConflictCopy() = runBlocking {
        val phone = device()
        val note = phone.createNote("共享笔记", "<p>原文</p>")
        assertTrue(phone.connect().uploadSnapshot().ok)
        val tablet = device("tablet")
        assertTrue(tablet.connect().restoreSnapshot().ok)

        phone.updateNote(note.id, "共享笔记", "<p>手机改的</p>", null, emptyList(), false)
        assertTrue(phone.webDavSync.sync().ok)
        tablet.updateNote(note.id, "共享笔记", "<p>平板改的</p>", null, emptyList(), false)
        // Both devices edit the same note; the phone syncs first and the tablet last, so the
        // tablet's edit is the later one.
        assertTrue(tablet.webDavSync.sync().ok)

        // The later edit wins and the other one is kept as a conflict copy note.
        val notes = tablet.database.listNotes()
        assertTrue(notes.single { it.id == note.id }.body.contains("平板改的"))
        val copy = notes.single { it.title.contains("冲突副本") }
        assertTrue(copy.body.contains("手机改的"))
        // The copy is journaled, so it reaches the other device too.
        assertTrue(phone.webDavSync.sync().ok)
        assertTrue(phone.noteTitles().any { it.contains("冲突副本") })
    }

    @Test
    fun snapshotRestoreNeedsConfirmationOverLocalContent() = runBlocking {
        val phone = device()
        phone.createNote("云端快照", "<p>a</p>")
        assertTrue(phone.connect().uploadSnapshot().ok)

        val tablet = device("tablet")
        tablet.createNote("只在平板", "<p>b</p>")
        val sync = tablet.connect()
        assertTrue(sync.restoreSnapshot().ok)
        assertEquals(listOf("云端快照"), tablet.noteTitles())

        // A device whose last sync is older than the packet retention must take the snapshot again;
        // with local content that needs the user's confirmation first.
        tablet.createNote("离线新建", "<p>c</p>")
        // A last-sync time of 1 is older than any retention window, so the next sync must restore
        // the snapshot.
        sync.preferences.setLastSyncAt(1L)
        assertThrows(SnapshotRestoreConfirmationRequired::class.java) { runBlocking { sync.sync() } }
        assertTrue("离线新建" in tablet.noteTitles())
        val result = sync.sync(allowSnapshotOverwrite = true)
        assertTrue(result.message, result.ok)
        assertFalse("离线新建" in tablet.noteTitles())
        // A backup of the overwritten local state is left in the second device's sync-backups
        // folder.
        assertTrue(File(app.filesDir.parentFile, "device-tablet/files/sync-backups").listFiles()!!.isNotEmpty())
    }

    @Test
    fun quarantinedPacketsCanBeRetriedAndIgnored() = runBlocking {
        val phone = device()
        phone.createNote("基线", "<p>a</p>")
        val sync = phone.connect()
        assertTrue(sync.uploadSnapshot().ok)
        // A packet in a changes folder holding only a protocol field, which sync cannot apply.
        val broken = server.file("moji/changes/0123456789abcdef/1700000000000-0123456789abcdef-1-1-aa.json")
        broken.parentFile.mkdirs()
        broken.writeText("{\"protocol\":2}")

        // Four rounds end PARTIAL while the packet keeps failing; the fifth quarantines it and
        // reports DEGRADED.
        repeat(4) { assertEquals(SyncOutcome.PARTIAL, sync.sync().outcome) }
        val quarantined = sync.sync()
        assertEquals(SyncOutcome.DEGRADED, quarantined.outcome)
        assertEquals(1, quarantined.quarantinedPackets)
        // Once quarantined, the packet is counted in the second field of PacketFailureCounts; a
        // retry moves it back to the first.
        assertEquals(PacketFailureCounts(0, 1), sync.packetFailureCounts())

        // A manual retry gives the packet one more attempt; it fails again and is quarantined again.
        assertEquals(1, sync.retryQuarantinedPackets())
        assertEquals(PacketFailureCounts(1, 0), sync.packetFailureCounts())
        // One more failure quarantines it again straight away.
        assertEquals(SyncOutcome.DEGRADED, sync.sync().outcome)

        // Ignoring it marks it applied, so the next round completes.
        assertEquals(1, sync.ignoreQuarantinedPackets())
        assertEquals(PacketFailureCounts(0, 0), sync.packetFailureCounts())
        assertTrue(sync.sync().ok)
    }

    @Test
    fun cleanupDropsImagesMissingLocallyAndRemotely() = runBlocking {
        val phone = device()
        val image = phone.noteWithImage("丢图笔记", 5)
        assertTrue(phone.connect().uploadSnapshot().ok)
        // Deletes the image from the server, where it is stored as assets, then the first two hash
        // characters, then the hash with the .webp extension.
        assertTrue(server.file("moji/assets/${image.hash.take(2)}/${image.hash}.webp").delete())

        val tablet = device("tablet")
        val sync = tablet.connect()
        val restored = sync.restoreSnapshot()
        // The restore succeeds only partially and counts the one asset it could not fetch.
        assertEquals(SyncOutcome.PARTIAL, restored.outcome)
        assertEquals(1, restored.unavailableAssets)
        // Cleanup drops the one unavailable image reference, so a second run finds nothing left to
        // remove.
        assertEquals(1, sync.cleanupUnavailableAssets())
        assertEquals(0, sync.cleanupUnavailableAssets())
    }
}
