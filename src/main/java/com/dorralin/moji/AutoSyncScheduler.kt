/*
 * Schedules background runs of WebDavSyncWorker through WorkManager under two unique work names: a
 * recurring job and a one-shot "soon" job. Both are enqueued only when auto-sync is enabled, the
 * WebDAV config is complete and the baseline is ready. Both also wait for a connected network.
 * configure either installs the periodic job or cancels both jobs, so it needs to be called again
 * whenever those settings change.
 */
package com.dorralin.moji

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.dorralin.moji.data.SecurePreferences
import java.util.concurrent.TimeUnit

object AutoSyncScheduler {
    private const val SOON_WORK = "moji-webdav-soon-sync"
    private const val PERIODIC_WORK = "moji-webdav-periodic-sync"
    /**
     * Shared by both requests, so no sync starts without a connected network.
     */
    private val networkConstraint = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun configure(context: Context) {
        val appContext = context.applicationContext
        val settings = SecurePreferences(appContext)
        val workManager = WorkManager.getInstance(appContext)
        val config = settings.webDavConfig()
        if (settings.autoSyncEnabled() && config.complete && settings.baselineReady()) {
            val request = PeriodicWorkRequestBuilder<WebDavSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(networkConstraint)
                .setInitialDelay(15, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()
            // UPDATE changes an already enqueued periodic job in place instead of adding a second
            // one, so repeated configure calls are harmless.
            workManager.enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.UPDATE, request)
        } else {
            workManager.cancelUniqueWork(PERIODIC_WORK)
            // Pending soon work is cleared too, so a queued one-shot cannot run after the
            // conditions stop holding.
            workManager.cancelUniqueWork(SOON_WORK)
        }
    }

    fun enqueueSoon(context: Context, delaySeconds: Long = 30) {
        val appContext = context.applicationContext
        val settings = SecurePreferences(appContext)
        val config = settings.webDavConfig()
        // The same three checks as configure; if any fails, the call just returns.
        if (!settings.autoSyncEnabled() || !config.complete || !settings.baselineReady()) return
        val request = OneTimeWorkRequestBuilder<WebDavSyncWorker>()
            .setConstraints(networkConstraint)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .build()
        // REPLACE drops a still-pending soon request, so bursts of calls collapse into one run:
        // with the default 30 s, calls 10 s apart run once, about 40 s after the first.
        WorkManager.getInstance(appContext).enqueueUniqueWork(SOON_WORK, ExistingWorkPolicy.REPLACE, request)
    }

    fun cancelSoon(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(SOON_WORK)
    }
}
