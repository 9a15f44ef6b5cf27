/*
 * Calls the given suspending operation directly and returns its SyncResult unchanged.
 */
package com.dorralin.moji

import com.dorralin.moji.data.SyncResult

internal suspend fun runSnapshotOperation(operation: suspend () -> SyncResult): SyncResult = operation()
