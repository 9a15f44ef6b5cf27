package com.dorralin.moji.data

/**
 * devices is nullable, so a null map is distinct from an empty one.
 */
data class RemoteSyncHead(
    val eventId: String,
    val updatedAt: Long,
    val devices: Map<String, HeadDeviceSummary>?,
)
