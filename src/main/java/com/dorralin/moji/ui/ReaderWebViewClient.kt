/*
 * Handles a reader WebView's navigation and resource loading: taps go to clip references, are
 * swallowed for internal schemes, or open externally, while font and asset URLs are served from
 * local files or cache. An asset cache miss starts one semaphore-gated background fetch per URL
 * and, on success, one debounced page reload, all skipped once the shared active flag turns false.
 * After each load, any search term in the view's tag is highlighted.
 */
package com.dorralin.moji.ui

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.State
import com.dorralin.moji.MojiViewModel
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class ReaderWebViewClient(
    private val viewModel: MojiViewModel,
    private val androidContext: Context,
    private val pendingAssetFetches: MutableSet<String>,
    private val assetFetchScope: CoroutineScope,
    private val currentReaderFontFileDelegate: State<File?>,
    private val assetFetchGate: Semaphore,
    private val assetViewActive: AtomicBoolean,
    private val assetReloadScheduled: AtomicBoolean,
) : WebViewClient() {
    /**
     * Returning true stops the WebView from navigating; only moji-asset and moji-font URLs return
     * false and load in place.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return true
        val clipId = clipReferenceId(uri.toString())
        if (clipId != null) {
            viewModel.openClipReference(clipId)
            return true
        }
        if (uri.scheme == "moji-reference") return true
        if (!uri.toString().startsWith("moji-asset://") && !uri.toString().startsWith("moji-font://")) {
            // runCatching drops failures such as no activity handling the URI, so the tap is still
            // consumed.
            runCatching { androidContext.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            return true
        }
        return false
    }


    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val uri = request?.url?.toString().orEmpty()
        readerBundledFontResponse(androidContext, uri)?.let { return it }
        if (uri.startsWith("moji-font://reader-local")) {
            return readerFontResponse(currentReaderFontFileDelegate.value)
        }
        if (uri.startsWith("moji-font://huawei-theme")) {
            val file = huaweiThemeFontFile() ?: return null
            return runCatching {
                WebResourceResponse(
                    "font/ttf",
                    null,
                    200,
                    "OK",
                    mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "public, max-age=31536000, immutable"),
                    file.inputStream()
                )
            }.getOrNull()
        }
        if (!uri.startsWith("moji-asset://")) {
            return super.shouldInterceptRequest(view, request)
        }
        // A failed cache read is logged and treated as a miss, so a download is attempted instead.
        val cached = runCatching { viewModel.repository.webDavSync.readCachedAsset(uri) }
            .onFailure { error ->
                Log.w("MojiReader", "读取本地图片缓存失败: $uri", error)
            }
            .getOrNull()
        if (cached != null) {
            return WebResourceResponse(
                cached.first,
                null,
                cached.second.inputStream()
            )
        }
        // 缓存未命中：限流地异步下载，完成后防抖刷新整页。
        val view = view ?: return null
        // add returns false for a URL already pending, so repeated requests for one image start
        // only one fetch.
        if (pendingAssetFetches.add(uri)) {
            assetFetchScope.launch fetch@{
                try {
                    assetFetchGate.withPermit {
                        // Checked again after acquiring the permit and after the download, since
                        // the view may be disposed while waiting.
                        if (!assetViewActive.get()) return@fetch
                        viewModel.repository.webDavSync.fetchAsset(uri) ?: return@fetch
                        if (!assetViewActive.get()) return@fetch
                        // compareAndSet lets only the first finished fetch post a reload; fetches
                        // completing within the 350 ms window share it.
                        if (assetReloadScheduled.compareAndSet(false, true)) {
                            view.postDelayed({
                                assetReloadScheduled.set(false)
                                if (assetViewActive.get()) view.reload()
                            }, 350)
                        }
                    }
                } finally {
                    // Removed even on cancellation or failure, so a later request for the same URL
                    // can retry.
                    pendingAssetFetches.remove(uri)
                }
            }
        }
        return null
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // A missing ReaderDocumentState tag or a blank search term clears any earlier highlights.
        val state = view?.tag as? ReaderDocumentState
        val searchTerm = state?.searchTerm
        if (!searchTerm.isNullOrBlank()) {
            view?.findAllAsync(searchTerm)
        } else {
            view?.clearMatches()
        }
    }
}
