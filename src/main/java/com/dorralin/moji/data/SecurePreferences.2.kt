package com.dorralin.moji.data

/**
 * Spaces and trailing slashes are dropped, so "h/dav/" and "h/dav" match.
 */
internal fun webDavSyncTargetId(baseUrl: String, username: String): String {
    return "${baseUrl.trim().trimEnd('/')}\n${username.trim()}"
}
