/*
 * Reports one sync run's counts and message; ok holds only for a COMPLETE outcome.
 */
package com.dorralin.moji.data

data class SyncResult(
    val uploaded: Int,
    val downloaded: Int,
    val message: String,
    val outcome: SyncOutcome = SyncOutcome.COMPLETE,
    val quarantinedPackets: Int = 0,
    val unavailableAssets: Int = 0
) {
    val ok: Boolean get() = outcome == SyncOutcome.COMPLETE
}
