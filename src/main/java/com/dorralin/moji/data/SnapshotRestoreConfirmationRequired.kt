/*
 * IOException asking the user to confirm that a remote snapshot will overwrite local content.
 */
package com.dorralin.moji.data

import java.io.IOException

internal class SnapshotRestoreConfirmationRequired(
    val snapshotPublishedAt: Long
) : IOException("远端快照将覆盖本地内容，请确认后继续")
