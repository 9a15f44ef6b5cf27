package com.dorralin.moji.data

/**
 * Pairs a manifest with its etag; either may be null on its own.
 */
internal data class RemoteManifestDocument(
    val manifest: RemoteManifest?,
    val etag: String?,
)
