/*
 * Builds all remote sync paths under a moji/ folder of one canonical WebDAV base that is given a
 * trailing slash; device-specific paths embed deviceId, and assetTarget is derived from the raw
 * base URL and username.
 */
package com.dorralin.moji.data

internal class SyncUrls(baseUrl: String, deviceId: String, username: String) {
    private val base = canonicalWebDavUrl(baseUrl).let { normalized ->
        if (normalized.endsWith('/')) normalized else "$normalized/"
    }
    val rootDirectory = resolveUrl(base, "moji/")
    val snapshot = resolveUrl(rootDirectory, "moji.sqlite")
    val assetTarget = webDavSyncTargetId(baseUrl, username)
    val changesDirectory = resolveUrl(rootDirectory, "changes/")
    val deviceDirectory = resolveUrl(changesDirectory, "$deviceId/")
    val syncHeadsDirectory = resolveUrl(rootDirectory, "sync-heads/")
    val deviceHead = resolveUrl(syncHeadsDirectory, "$deviceId@")
    val backupDirectory = resolveUrl(rootDirectory, "backups/")
}
