package com.dorralin.moji.data

/**
 * The corrupt flag lets a caller tell a corrupt head from an absent one, since both can have a
 * null head.
 */
internal data class RemoteSyncHeadDocument(
    val head: RemoteSyncHead?,
    val etag: String?,
    val corrupt: Boolean,
)
