/*
 * Tracks whether requests use HTTPS, re-derived case-insensitively from each redirect target.
 */
package com.dorralin.moji.data

import okhttp3.HttpUrl

data class WebDavRequestPolicy(
    val isHttps: Boolean
) {
    fun afterRedirect(destination: HttpUrl) = copy(isHttps = destination.scheme.equals("https", true))
}
