/*
 * Counts and final status from downloading sync packets, with the latest failure message.
 */
package com.dorralin.moji.data

internal data class PacketDownloadResult(
    val packets: Int,
    val failedPackets: Int,
    val quarantinedPackets: Int,
    val skippedDevices: Int,
    val latestFailure: String?,
    val complete: Boolean,
)
