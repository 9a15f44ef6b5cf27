/*
 * Forwards the overwrite flag from MojiViewModel to the repository's WebDAV sync and returns its
 * result.
 */
package com.dorralin.moji

import com.dorralin.moji.data.SyncResult

internal suspend fun MojiViewModel.syncWebDav(allowSnapshotOverwrite: Boolean): SyncResult = repository.webDavSync.sync(allowSnapshotOverwrite)
