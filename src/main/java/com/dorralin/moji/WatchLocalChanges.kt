/*
 * When invoked, collects WebDavSyncEvents.localChangedAt and hands each emission to
 * EnqueueAutoSync, which schedules an auto-sync.
 */
package com.dorralin.moji

import android.app.Application

import com.dorralin.moji.data.WebDavSyncEvents

import kotlinx.coroutines.CoroutineScope

internal class WatchLocalChanges(
    private val application: Application,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
            // The scope is unused, and collect suspends the caller until the flow completes or the
            // coroutine is cancelled.
            WebDavSyncEvents.localChangedAt.collect(EnqueueAutoSync(application))
    }
}
