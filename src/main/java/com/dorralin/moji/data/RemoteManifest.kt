package com.dorralin.moji.data

/**
 * Snapshot name, size and hash default to null, so callers may omit them.
 */
data class RemoteManifest(
    val snapshotPublishedAt: Long,
    val packetRetentionCutoff: Long,
    val updatedAt: Long,
    val snapshotName: String? = null,
    val snapshotBytes: Long? = null,
    val snapshotSha256: String? = null,
)
