/*
 * Carries one probe outcome: change flag, parsed head, and unreadable flag.
 */
package com.dorralin.moji.data

data class SyncHeadProbe(
    val changed: Boolean,
    val head: RemoteSyncHead?,
    val unreadable: Boolean
)
