package com.dorralin.moji.data

/**
 * Pairs a device id with its revision and update time.
 */
data class RemoteDeviceSyncHead(
    val deviceId: String,
    val revision: String,
    val updatedAt: Long,
)
