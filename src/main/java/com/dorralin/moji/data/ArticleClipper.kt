package com.dorralin.moji.data

import java.net.URI

/**
 * Upgrades an HTTP image URL to HTTPS when its host is the xhscdn.com CDN; other URLs are returned unchanged.
 */
internal fun secureXiaohongshuImageUrl(value: String): String {
    if (!value.startsWith("http://")) {
        return value
    }
    // An unparsable URI throws and counts as not the CDN. A missing host becomes empty.
    val isXiaohongshuCdn = runCatching {
        URI(value).host.orEmpty().endsWith("xhscdn.com", ignoreCase = true)
    }.getOrDefault(false)
    return if (isXiaohongshuCdn) value.replaceFirst("http://", "https://") else value
}
