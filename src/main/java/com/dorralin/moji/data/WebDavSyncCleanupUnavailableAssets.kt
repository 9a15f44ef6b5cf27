package com.dorralin.moji.data

import android.util.Log

private class WebDavSyncCleanupUnavailableAssets(private val sync: WebDavSync) {
    operator fun invoke(): Int {
        val config = sync.preferences.webDavConfig()
        require(config.complete) { "请先填写 WebDAV 地址、用户名和密码" }
        validateWebDavBaseUrl(config.baseUrl)
        val urls = SyncUrls(config.baseUrl, sync.preferences.deviceId(), config.username)
        var discarded = 0
        // Checks at most 64 missing assets per call; later calls handle the rest.
        for (assetState in sync.assetStore.missingLocalAssets().take(64)) {
            val prefix = assetState.hash.take(2)
            // The first two hash characters pick the subfolder, e.g. "ab12…" resolves to
            // assets/ab/ab12….ext.
            val assetUrl = urls.rootDirectory.resolveUrl("assets/").resolveUrl("$prefix/${assetState.hash}.${assetState.ext}")
            try {
                // 只把显式 404 视为远端确实缺失；其他状态码和异常都保留引用。
                if (sync.resourceStatus(assetUrl, config) == 404) {
                    sync.assetStore.discardUnavailableAsset(assetState.hash)
                    discarded += 1
                }
            } catch (error: Exception) {
                Log.w("MojiSync", "确认图片 ${assetState.hash.take(12)} 是否失效失败，已保留引用", error)
            }
        }
        // Local changes are captured only when at least one reference was dropped.
        if (discarded > 0) {
            sync.journal.captureLocalChanges()
        }
        return discarded
    }

}
