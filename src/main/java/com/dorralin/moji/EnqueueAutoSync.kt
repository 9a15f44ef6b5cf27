/*
 * For each Long emitted, asks AutoSyncScheduler to enqueue a sync soon; the value itself is
 * ignored.
 */
package com.dorralin.moji

import android.app.Application

import kotlinx.coroutines.flow.FlowCollector

internal class EnqueueAutoSync(
    private val application: Application,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        AutoSyncScheduler.enqueueSoon(application, 30L)
    }
}
