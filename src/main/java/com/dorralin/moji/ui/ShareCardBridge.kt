package com.dorralin.moji.ui

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * The share card page's way back to the app ("MojiShareCardNative"): close the card, or hand its
 * text to the system share sheet. Calls arrive on a WebView thread and are posted to the main one.
 */
internal class ShareCardBridge(
    private val context: Context,
    private val onClose: () -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun close() {
        main.post { onClose() }
    }

    @JavascriptInterface
    fun shareText(text: String) {
        if (text.isBlank()) return
        main.post {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            runCatching {
                context.startActivity(Intent.createChooser(send, "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
