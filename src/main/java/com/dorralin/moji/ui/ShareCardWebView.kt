package com.dorralin.moji.ui

import android.content.Context
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

private class ShareCardWebView(
    context: Context,
    payloadJson: String,
    dark: Boolean,
    backgroundColor: Int,
    onClose: () -> Unit,
) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = false
        settings.allowContentAccess = false
        settings.allowFileAccess = false
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        setBackgroundColor(backgroundColor)

        val applicationContext = context.applicationContext
        addJavascriptInterface(
            ShareCardBridge(
                context = applicationContext,
                onClose = onClose,
            ),
            "MojiShareCardNative",
        )
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                // Returning true cancels the load, so only file: URLs open in this view; any other
                // scheme never navigates away from the card.
                return request?.url?.scheme != "file"
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val dataJson = JSONObject()
                    .put("dark", dark)
                    .toString()
                val viewportHeight = pageViewportHeight()
                val mountScript = buildString {
                    // The guard makes the script do nothing if the page never defined
                    // MojiShareCardPage, for example after a failed load.
                    append("window.MojiShareCardPage && (")
                    // Before the first layout the height is 0, so the page keeps its own viewport
                    // until onSizeChanged sends one.
                    if (viewportHeight > 0) {
                        append("window.MojiShareCardPage.setViewportHeight(")
                        append(viewportHeight)
                        append("),")
                    }
                    append("window.MojiShareCardPage.mount(")
                    // Both arguments go in as quoted JS string literals, not objects, so quotes or
                    // backslashes in the payload cannot break the script.
                    append(JSONObject.quote(payloadJson))
                    append(",")
                    append(JSONObject.quote(dataJson))
                    append("));")
                }
                evaluateJavascript(
                    mountScript,
                    null,
                )
            }
        }
        loadUrl("file:///android_asset/share-card/index.html")
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        // Posted so the height is measured on a later main-thread pass rather than during this
        // layout callback.
        post { syncPageViewportHeight() }
    }

    private fun syncPageViewportHeight() {
        val viewportHeight = pageViewportHeight()
        if (viewportHeight <= 0) return
        evaluateJavascript(
            "window.MojiShareCardPage && window.MojiShareCardPage.setViewportHeight($viewportHeight);",
            null,
        )
    }

    /**
     * Visible height in CSS pixels: on-screen part of the view minus the navigation bar. Example:
     * top 200, height 2000, screen 2400, bar 132, density 2.75 gives (2200 - 200 - 132) / 2.75 =
     * 752.0. Returns 0.0 before layout.
     */
    private fun pageViewportHeight(): Double {
        if (height <= 0) return 0.0

        val windowMetrics = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.getSystemService(WindowManager::class.java)?.currentWindowMetrics
        } else {
            null
        }
        val navigationBarBottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Ignoring visibility counts the bar even while it is hidden.
            windowMetrics?.windowInsets?.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars(),
            )?.bottom ?: 0
        } else {
            val resourceId = resources.getIdentifier(
                "navigation_bar_height",
                "dimen",
                "android",
            )
            // A missing system dimen counts as no bar.
            if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
        }
        val location = IntArray(2)
        getLocationOnScreen(location)
        val screenBottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowMetrics?.bounds?.height() ?: resources.displayMetrics.heightPixels
        } else {
            resources.displayMetrics.heightPixels
        }
        // Clamped so any part of the view below the screen edge is not counted.
        val webViewBottom = (location[1] + height).coerceAtMost(screenBottom)
        val viewportHeight = webViewBottom - location[1] - navigationBarBottom
        // At least 1 px, so callers' "> 0" checks still pass when the bar covers the whole view.
        return viewportHeight.coerceAtLeast(1).toDouble() / resources.displayMetrics.density
    }
}

/** Full-screen dialog whose body is the share card page. */
@Composable
fun ShareCardDialog(payload: ShareCardPayload, dark: Boolean, onDismiss: () -> Unit) {
    val backgroundColor = MaterialTheme.colorScheme.background.toArgb()
    val payloadJson = remember(payload) { payload.toJson() }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        AndroidView(
            factory = { context -> ShareCardWebView(context, payloadJson, dark, backgroundColor, onDismiss) },
            modifier = Modifier.fillMaxSize().testTag("share-card"),
            onRelease = { it.destroy() },
        )
    }
}
