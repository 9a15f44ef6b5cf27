package com.dorralin.moji.data

/**
 * The WebDAV server address and the credentials for it. Sync runs only with a complete config.
 */
data class WebDavConfig(
    val baseUrl: String,
    val username: String,
    val password: String,
) {
    val complete: Boolean
        get() = baseUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
}
