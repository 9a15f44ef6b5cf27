/*
 * Runs WebDavSyncWorker and AutoSyncScheduler's unique work against a real WorkManager and a local
 * WebDAV server rule. Before each test, initWorkManager installs a WorkManager bound to this
 * test's application, so every WorkManager call in the test depends on it. The first test uploads
 * a baseline, switches auto sync on, adds a note, runs the worker once, then looks for that note
 * in the change packets on the server. The second test follows the periodic and soon unique work
 * as auto sync is refused, switched on and switched off.
 */
package com.dorralin.moji.data

import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.dorralin.moji.AutoSyncScheduler
import com.dorralin.moji.WebDavSyncWorker
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreRule

@RunWith(RobolectricTestRunner::class)
class WebDavSyncWorkerTest {
    @get:Rule val keystore = AndroidKeyStoreRule()
    /**
     * Before each test the rule starts a server on a free loopback port with a new temporary
     * document root, and stops it and deletes the folder afterwards, so every test starts with
     * empty remote storage.
     */
    @get:Rule val server = ApacheWebDavServer()

    /**
     * Read on each use, so it always returns the application Robolectric made for the current
     * test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var workManager: WorkManager

    @Before
    fun initWorkManager() {
        // WorkManager's own set-up bound to this test's application (the manifest has no startup
        // provider); its database work runs on one background thread.
        val background = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
        // A single thread serves as both the work executor and the task executor, so the worker
        // and WorkManager's bookkeeping run one after another in the order they were submitted.
        val configuration = Configuration.Builder().setExecutor(background).setTaskExecutor(background).build()
        // Replaces the process-wide instance, so the getInstance call below returns this one and
        // does not look for a startup provider.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(background)))
        workManager = WorkManager.getInstance(app)
    }

    /**
     * Blocks on the future. Returns an empty list when nothing was ever enqueued under the name,
     * otherwise one state for each work item under it.
     */
    private fun uniqueStates(name: String) = workManager.getWorkInfosForUniqueWork(name).get().map { it.state }

    @Test
    fun workerRunsSyncIfNeeded() = runBlocking {
        val repository = MojiRepository(app)
        repository.createNote("基线", "<p>a</p>")
        val sync = repository.webDavSync.also { it.saveConfig(server.config()) }
        // The worker only syncs after a baseline exists, so the snapshot upload must succeed
        // before auto sync is switched on.
        assertTrue(sync.uploadSnapshot().ok)
        sync.setAutoSyncEnabled(true)
        // Created after the baseline, so this note is the change the worker must upload.
        repository.createNote("后台上传", "<p>b</p>")

        val request = OneTimeWorkRequestBuilder<WebDavSyncWorker>().build()
        // Waiting on the enqueue operation means the request is recorded before getWorkInfoById
        // asks for it.
        workManager.enqueue(request).result.get()
        val deadline = System.currentTimeMillis() + 30_000
        var info = workManager.getWorkInfoById(request.id).get()!!
        while (!info.state.isFinished && System.currentTimeMillis() < deadline) {
            // WorkManager hands some steps to the main thread, which Robolectric runs on demand.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
            info = workManager.getWorkInfoById(request.id).get()!!
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        // Each device's packets sit in moji/changes/<deviceId> under the server root. orEmpty
        // turns a missing folder into no files, so the check fails by assertion instead of
        // throwing.
        val packets = server.file("moji/changes/${sync.preferences.deviceId()}").listFiles().orEmpty()
        assertTrue(packets.any { it.readText().contains("后台上传") })
    }

    @Test
    fun autoSyncSchedulingFollowsSettings() = runBlocking {
        val sync = MojiRepository(app).webDavSync.also { it.saveConfig(server.config()) }
        // Auto sync cannot be switched on before the baseline is chosen.
        sync.setAutoSyncEnabled(true)
        AutoSyncScheduler.configure(app)
        // With no baseline, switching auto sync on had no effect, so configure enqueued nothing.
        assertEquals(emptyList<WorkInfo.State>(), uniqueStates("moji-webdav-periodic-sync"))

        assertTrue(sync.uploadSnapshot().ok)
        sync.setAutoSyncEnabled(true)
        AutoSyncScheduler.configure(app)
        AutoSyncScheduler.enqueueSoon(app)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), uniqueStates("moji-webdav-periodic-sync"))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), uniqueStates("moji-webdav-soon-sync"))

        // After switching off, both unique names still have records, now CANCELLED, rather than
        // empty lists.
        sync.setAutoSyncEnabled(false)
        AutoSyncScheduler.configure(app)
        assertEquals(listOf(WorkInfo.State.CANCELLED), uniqueStates("moji-webdav-periodic-sync"))
        assertEquals(listOf(WorkInfo.State.CANCELLED), uniqueStates("moji-webdav-soon-sync"))
    }
}
