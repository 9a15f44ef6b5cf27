/*
 * Builds the WebDAV OkHttp client and the host, address and redirect rules it enforces. A single
 * WebDavNetworkSecurity instance serves as both the client's Dns and its network interceptor.
 * OkHttp's own redirect handling is turned off, and an application interceptor validates each
 * request, tags it with its WebDavRequestPolicy and follows 3xx responses itself. Every followed
 * hop passes assertSafeRedirect, is rebuilt by webDavRedirectRequest and is validated again before
 * it is sent. The remaining helpers classify hosts as local or private from names or numeric
 * addresses.
 */
@file:JvmName("WebDavNetworkSecurityKt")

package com.dorralin.moji.data

import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Used for HTTPS-to-HTTP redirects and for requests that reach the network without a policy tag.
 */
const val HTTPS_WEBDAV_DOWNGRADE = ""

const val HTTP_WEBDAV_DNS_FAILURE =
    "HTTP WebDAV 域名无法解析，或未能确认仅指向局域网地址；公网地址请改用 HTTPS"

const val HTTP_WEBDAV_PUBLIC_ADDRESS =
    "HTTP WebDAV 仅允许局域网地址；该域名解析到公网地址，请改用 HTTPS"

fun webDavOkHttpClient(
    security: WebDavNetworkSecurity = WebDavNetworkSecurity(),
): OkHttpClient =
    OkHttpClient.Builder()
        .dns(security)
        .followRedirects(false)
        .followSslRedirects(false)
        .addNetworkInterceptor(security)
        .addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // Validation must come before proceed because, for plain HTTP, it pins the
                // addresses that the Dns lookup then returns. The tag is needed because the
                // network interceptor rejects untagged requests.
                var currentPolicy = security.validateRequest(chain.request())
                var response = chain.proceed(
                    chain.request()
                        .newBuilder()
                        .tag(WebDavRequestPolicy::class.java, currentPolicy)
                        .build(),
                )
                var redirects = 0
                // Redirects are followed manually so every hop is validated.
                while (response.code in WEBDAV_REDIRECT_STATUSES) {
                    val currentRequest = response.request
                    // A redirect status without a Location header ends the loop, and the 3xx
                    // response itself is returned.
                    val location = response.header("Location") ?: break
                    val destination = currentRequest.url.resolve(location)
                    if (destination == null) {
                        response.close()
                        throw WebDavSecurityException("")
                    }
                    // With a limit of 5, five redirects are followed; a sixth 3xx raises the count
                    // to 6 and fails.
                    redirects += 1
                    if (redirects > MAX_WEBDAV_REDIRECTS) {
                        response.close()
                        throw WebDavSecurityException("")
                    }
                    // On failure the response is closed first so its connection is released.
                    try {
                        assertSafeRedirect(
                            source = currentRequest.url,
                            destination = destination,
                            policy = currentPolicy,
                        )
                    } catch (error: Exception) {
                        response.close()
                        throw error
                    }
                    response.close()
                    val redirectRequest = webDavRedirectRequest(
                        source = currentRequest,
                        destination = destination,
                        statusCode = response.code,
                    )
                    // redirectPolicy is the fresh validation of the new URL and is what the
                    // network interceptor sees. currentPolicy is what the next hop's
                    // assertSafeRedirect is checked against.
                    val redirectPolicy = security.validateRequest(redirectRequest)
                    currentPolicy = currentPolicy.afterRedirect(destination)
                    response = chain.proceed(
                        redirectRequest
                            .newBuilder()
                            .tag(WebDavRequestPolicy::class.java, redirectPolicy)
                            .build(),
                    )
                }
                return response
            }
        })
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

/**
 * Throws WebDavSecurityException when a redirect target uses a scheme other than http or https,
 * embeds a username or password, or leaves HTTPS while the policy marks the chain as HTTPS;
 * otherwise it returns normally.
 */
fun assertSafeRedirect(
    source: HttpUrl,
    destination: HttpUrl,
    policy: WebDavRequestPolicy,
) {
    val destinationLabel = "${destination.host}:${destination.port}${destination.encodedPath}"
    if (!destination.scheme.equals("http", ignoreCase = true) &&
        !destination.scheme.equals("https", ignoreCase = true)
    ) {
        throw WebDavSecurityException("WebDAV 重定向目标不是 HTTP/HTTPS 地址，已拒绝该目标：$destinationLabel")
    }
    if (destination.username.isNotEmpty() || destination.password.isNotEmpty()) {
        throw WebDavSecurityException("$destinationLabel")
    }
    if (policy.isHttps &&
        !destination.scheme.equals("https", ignoreCase = true)
    ) {
        throw WebDavSecurityException(HTTPS_WEBDAV_DOWNGRADE)
    }
}

/**
 * Cross-origin hops lose the credential, cookie, Host, Destination and referrer headers. A 301,
 * 302 or 303 turns any method other than GET or HEAD into a bodiless GET: a PUT answered with 303
 * is resent as GET without Content-Length or Content-Type, while 307 and 308 keep the method and
 * body.
 */
fun webDavRedirectRequest(
    source: Request,
    destination: HttpUrl,
    statusCode: Int,
): Request {
    val builder = source.newBuilder().url(destination)
    if (!sameWebDavOrigin(source.url, destination)) {
        SENSITIVE_WEBDAV_REDIRECT_HEADERS.forEach(builder::removeHeader)
    }
    if (statusCode == 301 || statusCode == 302 || statusCode == 303) {
        if (!source.method.equals("GET", ignoreCase = true) &&
            !source.method.equals("HEAD", ignoreCase = true)
        ) {
            builder.method("GET", null)
            WEBDAV_BODY_HEADERS.forEach(builder::removeHeader)
        }
    }
    return builder.build()
}

/**
 * Produces the key used for host comparison and pinning, so "[FE80::1%eth0]" becomes "fe80::1" and
 * "NAS.Local." becomes "nas.local".
 */
fun normalizeWebDavHost(value: String): String =
    value.trim()
        .trim('[', ']')
        .trimEnd('.')
        .substringBefore('%')
        .lowercase()

/**
 * Decides by name alone, without DNS; validateRequest skips resolution for every host accepted
 * here.
 */
fun isLocalWebDavHost(value: String): Boolean {
    val host = normalizeWebDavHost(value)
    return host == "localhost" ||
        host.endsWith(".localhost") ||
        host.endsWith(".local") ||
        isPrivateWebDavAddressLiteral(host)
}

fun isPrivateWebDavAddress(address: InetAddress): Boolean =
    when (address) {
        is Inet4Address -> isPrivateWebDavIPv4(address.address)
        is Inet6Address -> isPrivateWebDavIPv6(address)
        else -> false
    }

/**
 * Tries dotted IPv4 first, then the mapped IPv4 form; only hosts containing a colon reach
 * InetAddress, so ordinary names are not looked up here.
 */
fun isPrivateWebDavAddressLiteral(value: String): Boolean {
    val host = normalizeWebDavHost(value)
    if (host.isEmpty()) {
        return false
    }
    parseWebDavIPv4(host)?.let { return isPrivateWebDavIPv4(it) }
    mappedIPv4Literal(host)
        ?.let(::parseWebDavIPv4)
        ?.let { return isPrivateWebDavIPv4(it) }
    if (!host.contains(':')) {
        return false
    }
    return try {
        isPrivateWebDavIPv6(InetAddress.getByName(host) as? Inet6Address ?: return false)
    } catch (_: UnknownHostException) {
        false
    }
}

private fun mappedIPv4Literal(value: String): String? {
    if (!value.startsWith("")) {
        return null
    }
    val candidate = value.removePrefix("")
    if (parseWebDavIPv4(candidate) != null) {
        return candidate
    }
    val match = Regex("", RegexOption.IGNORE_CASE)
        .matchEntire(candidate)
        ?: return null
    val high = match.groupValues[1].toInt(16)
    val low = match.groupValues[2].toInt(16)
    // Joins two 16-bit groups and splits the result into octets: high 0xc0a8 and low 0x0101 give
    // 192.168.1.1.
    val bits = (high shl 16) or low
    return listOf(
        (bits ushr 24) and 0xff,
        (bits ushr 16) and 0xff,
        (bits ushr 8) and 0xff,
        bits and 0xff,
    ).joinToString(".")
}

private fun isPrivateWebDavIPv4(bytes: ByteArray): Boolean {
    if (bytes.size != 4) {
        return false
    }
    val first = bytes[0].toInt() and 0xff
    val second = bytes[1].toInt() and 0xff
    val third = bytes[2].toInt() and 0xff
    return first == 0 ||
        first == 10 ||
        first == 127 ||
        first == 100 && second in 64..127 ||
        first == 169 && second == 254 ||
        first == 172 && second in 16..31 ||
        first == 192 && second == 0 && third in setOf(0, 2) ||
        first == 192 && second == 168 ||
        first == 198 && second in setOf(18, 19)
}

/**
 * After mapped IPv4, treats loopback, the all-zero address, link-local and fc00::/7 as private; a
 * global address such as 2001:db8::1 gives false.
 */
private fun isPrivateWebDavIPv6(address: Inet6Address): Boolean {
    val bytes = address.address
    if (bytes.size != 16) {
        return false
    }
    // IPv4-mapped IPv6 address: judge by the embedded IPv4 address.
    val mappedIPv4 = bytes.take(10).all { it.toInt() == 0 } &&
        bytes[10].toInt() == 0xff.toByte().toInt() &&
        bytes[11].toInt() == 0xff.toByte().toInt()
    if (mappedIPv4) {
        return isPrivateWebDavIPv4(bytes.copyOfRange(12, 16))
    }
    if (address.isLoopbackAddress || bytes.all { it.toInt() == 0 }) {
        return true
    }
    if (address.isLinkLocalAddress) {
        return true
    }
    // Unique local addresses (fc00::/7).
    val first = bytes[0].toInt() and 0xff
    return first == 0xfc || first == 0xfd
}

private fun parseWebDavIPv4(value: String): ByteArray? {
    val parts = value.split('.')
    if (parts.size != 4) {
        return null
    }
    return ByteArray(4) { index ->
        val part = parts[index]
        if (part.isEmpty() || part.any { !it.isDigit() }) {
            return null
        }
        val number = part.toIntOrNull() ?: return null
        if (number !in 0..255) {
            return null
        }
        number.toByte()
    }
}

fun sameWebDavOrigin(source: HttpUrl, destination: HttpUrl): Boolean =
    source.scheme.equals(destination.scheme, ignoreCase = true) &&
        source.host.equals(destination.host, ignoreCase = true) &&
        source.port == destination.port

private const val MAX_WEBDAV_REDIRECTS = 5

internal val WEBDAV_REDIRECT_STATUSES =
    setOf(
        HttpURLConnection.HTTP_MOVED_PERM,
        HttpURLConnection.HTTP_MOVED_TEMP,
        HttpURLConnection.HTTP_SEE_OTHER,
        307,
        308,
    )

private val SENSITIVE_WEBDAV_REDIRECT_HEADERS =
    listOf("Authorization", "Cookie", "Destination", "Host", "Proxy-Authorization", "Referer", "Referrer")

private val WEBDAV_BODY_HEADERS =
    listOf("Content-Length", "Content-Type")
