/*
 * Ends an asset view's lifetime when the Compose effect is disposed: fetches see the view as
 * inactive, outstanding fetch coroutines are cancelled and pending URLs are forgotten.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

private class AssetViewDisposable(
    private val assetViewActiveInlined: AtomicBoolean,
    private val assetFetchScopeInlined: CoroutineScope,
    private val pendingAssetFetchesInlined: MutableSet<String>,
) : DisposableEffectResult {
    override fun dispose() {
        assetViewActiveInlined.set(false)
        assetFetchScopeInlined.cancel()
        pendingAssetFetchesInlined.clear()
    }
}
