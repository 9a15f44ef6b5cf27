package com.dorralin.moji.data

import java.io.IOException

private class WebDavSyncTestConnection(private val sync: WebDavSync) {
    operator fun invoke(): String {
        val config = sync.preferences.webDavConfig()
        // Runs outside the try, so incomplete config is not rewrapped as IOException.
        require(config.complete) { "请先填写 WebDAV 地址、用户名和密码" }
        validateWebDavBaseUrl(config.baseUrl)
        val urls = SyncUrls(config.baseUrl, sync.preferences.deviceId(), config.username)
        try {
            sync.prepareCollections(urls, config)
            sync.listChildren(urls.changesDirectory, config)
            sync.verifyConnectionReadWrite(urls, config)
            return "WebDAV 连接成功：已通过目录、写入、回读与覆盖验证"
        } catch (error: Exception) {
            // Every failure becomes an IOException with the original error kept as cause.
            throw IOException(connectionTestFailureMessage(error), error)
        }
    }

}
