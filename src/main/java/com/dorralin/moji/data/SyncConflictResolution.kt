/*
 * Outcome of a sync conflict: the resulting state, the winning side, and whether the edits were
 * concurrent.
 */
package com.dorralin.moji.data

internal data class SyncConflictResolution(
    val state: SyncState,
    val winner: SyncConflictWinner,
    val concurrent: Boolean
)
