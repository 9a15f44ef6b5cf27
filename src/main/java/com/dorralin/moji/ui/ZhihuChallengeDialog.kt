/*
 * Opens a full-screen dialog with a WebView on url, so the person can pass the site's check inside
 * the app. The WebView uses the app's shared CookieManager with cookies accepted, third-party
 * cookies included, for this view. "继续剪藏" flushes the cookies and then calls onDone, while the
 * cancel action and a dismiss request both call onDismiss. The WebView is destroyed when the
 * AndroidView releases it.
 */
package com.dorralin.moji.ui

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The site's security check, shown when a clip ran into it: the page opens in a WebView that shares
 * the clipper's cookies, so once the person has passed it, onDone retries the clip.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ZhihuChallengeDialog(
    url: String,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the Surface fill the whole screen, not the platform's
    // narrower dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // systemBarsPadding keeps the prompt and buttons clear of the status and navigation
            // bars.
            Column(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
                Text(
                    "请在下方页面完成安全校验，然后点击继续剪藏",
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The WebView is built once; weight(1f) gives it all the height left between the
                // prompt and the button row.
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            val webView = this
                            settings.javaScriptEnabled = true
                            // DOM storage is on for pages that keep state in localStorage or
                            // sessionStorage.
                            settings.domStorageEnabled = true
                            // CookieManager is process-wide, so cookies set here are the same ones
                            // other WebViews in the app see.
                            CookieManager.getInstance().apply {
                                setAcceptCookie(true)
                                // The third-party cookie setting is per WebView and applies only
                                // to this view.
                                setAcceptThirdPartyCookies(webView, true)
                            }
                            // A plain WebViewClient keeps navigations inside this WebView instead
                            // of handing them to an external browser.
                            webViewClient = WebViewClient()
                            loadUrl(url)
                        }
                    },
                    onRelease = { it.destroy() },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
                // Buttons are aligned to the end, cancel first and then continue.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Cancel does the same as a dismiss request and does not retry the clip.
                    MojiDialogTextAction("取消", onClick = onDismiss, isCancel = true)
                    // onDone runs only after flush, so the retry starts after the cookies from the
                    // check have been written out.
                    MojiDialogTextAction(
                        "继续剪藏",
                        onClick = {
                            // The clip reads the cookies the check has set, so they are written out first.
                            CookieManager.getInstance().flush()
                            onDone()
                        },
                        isPrimary = true,
                    )
                }
            }
        }
    }
}
