/*
 * Fetches one offline asset through the view model's repository, with the shared semaphore
 * limiting how many fetches run at once, and logs any failure. After a successful fetch it asks
 * the given WebView to reload once on its UI thread, but only while the asset view is active.
 */
package com.dorralin.moji.ui

import android.util.Log
import android.webkit.WebView
import com.dorralin.moji.MojiViewModel
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun loadOfflineAsset(
    pendingAssetFetches: MutableSet<String>,
    url: String,
    targetView: WebView,
    assetFetchGate: Semaphore,
    viewModel: MojiViewModel,
    assetViewActive: AtomicBoolean,
    assetReloadScheduled: AtomicBoolean,
) {
    val fetched = runCatching {
        assetFetchGate.withPermit { viewModel.repository.webDavSync.fetchAsset(url) }
    }.onFailure {
        Log.w("MojiReader", "后台获取离线图片失败: $url", it)
    }.getOrNull()
    // The url leaves the pending set after a success or a failure alike, before the result is
    // checked.
    pendingAssetFetches.remove(url)
    if (fetched == null) return
    // Coalesce reloads from several finished fetches into a single delayed reload
    targetView.post {
        if (assetViewActive.get() && assetReloadScheduled.compareAndSet(false, true)) {
            targetView.postDelayed({
                // The flag is cleared before the active check, so a later fetch can schedule a new
                // reload even when this one is skipped.
                assetReloadScheduled.set(false)
                if (!assetViewActive.get()) return@postDelayed
                runCatching { targetView.reload() }
            }, 120L)
        }
    }
}
