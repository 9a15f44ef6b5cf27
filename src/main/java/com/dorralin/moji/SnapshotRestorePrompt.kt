package com.dorralin.moji

/** Confirmation data for restoring a remote snapshot. */
data class SnapshotRestorePrompt(
    val snapshotPublishedAt: Long
)
