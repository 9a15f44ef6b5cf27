/*
 * Acts as both the client's DNS lookup and its network interceptor, sharing host state between
 * validation and connection time. validateRequest must run before a request is sent. For plain
 * HTTP to a host not local by name, it resolves the host, requires every address to be private and
 * pins that list, which lookup then returns instead of asking system DNS again. The network
 * interceptor requires each request to carry its WebDavRequestPolicy tag and checks every redirect
 * response OkHttp receives.
 */
package com.dorralin.moji.data

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class WebDavNetworkSecurity(
    private val resolver: (String) -> List<InetAddress> = { hostname ->
        InetAddress.getAllByName(hostname).toList()
    },
    private val systemDns: Dns = Dns.SYSTEM,
) : Dns, Interceptor {
    // Both collections are keyed by normalized host and touched only inside the synchronized
    // methods.
    private val pinnedAddresses = mutableMapOf<String, List<InetAddress>>()
    private val nonLocalHttpHosts = mutableSetOf<String>()

    @Synchronized
    fun validateRequest(request: Request): WebDavRequestPolicy {
        val url = request.url
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) {
            throw WebDavSecurityException("")
        }

        val isHttp = url.scheme.equals("http", ignoreCase = true)
        val host = normalizeWebDavHost(url.host)
        if (isHttp && !isLocalWebDavHost(host)) {
            val resolved = try {
                resolver(host)
            } catch (_: UnknownHostException) {
                throw WebDavSecurityException(HTTP_WEBDAV_DNS_FAILURE)
            } catch (_: IOException) {
                throw WebDavSecurityException(HTTP_WEBDAV_DNS_FAILURE)
            }
            if (resolved.isEmpty() || resolved.any { !isPrivateWebDavAddress(it) }) {
                throw WebDavSecurityException(HTTP_WEBDAV_PUBLIC_ADDRESS)
            }
            // Pin the verified private addresses so the connection cannot be rebound to another address.
            pinnedAddresses[host] = resolved
            nonLocalHttpHosts += host
        } else if (!isHttp) {
            // HTTPS drops any earlier pin so its lookups go to system DNS; HTTP hosts that are
            // local by name neither gain nor lose a pin.
            pinnedAddresses.remove(host)
            nonLocalHttpHosts -= host
        }
        return WebDavRequestPolicy(isHttps = url.scheme.equals("https", ignoreCase = true))
    }

    @Synchronized
    override fun lookup(hostname: String): List<InetAddress> {
        val host = normalizeWebDavHost(hostname)
        pinnedAddresses[host]?.let { return it }
        if (host in nonLocalHttpHosts) {
            throw WebDavSecurityException("HTTP WebDAV 域名缺少已验证的私网地址")
        }
        return systemDns.lookup(hostname)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val policy = chain.request().tag(WebDavRequestPolicy::class.java)
            ?: throw WebDavSecurityException(HTTPS_WEBDAV_DOWNGRADE)
        val response = chain.proceed(chain.request())
        val destination = response.header("Location")
            ?.let { chain.request().url.resolve(it) }
        if (response.code in WEBDAV_REDIRECT_STATUSES && destination != null) {
            try {
                assertSafeRedirect(chain.request().url, destination, policy)
            } catch (error: Exception) {
                response.close()
                throw error
            }
        }
        return response
    }
}
