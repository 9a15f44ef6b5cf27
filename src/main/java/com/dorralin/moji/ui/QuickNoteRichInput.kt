package com.dorralin.moji.ui

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import org.json.JSONObject

/** The editor page, run in its quick-note mode; the bridge is registered under [QuickNoteEditorBridgeName]. */
internal const val QuickNoteEditorUrl = "file:///android_asset/note-editor/index.html"
internal const val QuickNoteEditorBridgeName = "MojiNoteEditorNative"

/**
 * The quick-note editor: the note editor page in a WebView, driven through [controller]. The page
 * reports its HTML, the tag being typed at the caret (JSON) and the selection state (JSON) back
 * through the controller's bridge; the HTML is seeded once, when the page is ready.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun QuickNoteRichInput(
    html: String,
    placeholder: String,
    fontSize: Float,
    lineSpacing: Float,
    autoFocus: Boolean,
    fontFile: File?,
    hasTextSelection: Boolean,
    capPaddingPx: Int,
    controller: NoteEditorController,
    onHtmlChange: (String) -> Unit,
    onTagContext: (String) -> Unit,
    onSelectionChange: (String?) -> Unit,
    modifier: Modifier = Modifier,
    editable: Boolean = true,
    onOpenUrl: (String) -> Unit = {},
) {
    val currentOnHtmlChange by rememberUpdatedState(onHtmlChange)
    val currentOnTagContext by rememberUpdatedState(onTagContext)
    val currentOnSelectionChange by rememberUpdatedState(onSelectionChange)
    val currentOnOpenUrl by rememberUpdatedState(onOpenUrl)
    // The callbacks go through the updated states, so a recomposition never leaves a stale one.
    controller.onChange = { changedHtml, _, _ -> currentOnHtmlChange(changedHtml) }
    controller.onTagContext = { state -> currentOnTagContext(state) }
    controller.onSelection = { state -> currentOnSelectionChange(state) }
    controller.onOpenExternal = { url -> currentOnOpenUrl(url) }
    controller.onReady = {
        controller.setContent(html)
        controller.setTagMode(editable)
        controller.webView?.evaluateJavascript(
            "document.body&&(document.body.dataset.placeholder=" + JSONObject.quote(placeholder) +
                ",document.body.dataset.mode=" + JSONObject.quote(controller.pageMode) +
                ",document.body.contentEditable=" + (if (editable) "'true'" else "'false'") +
                ",document.body.style.fontSize='" + fontSize + "px'" +
                ",document.body.style.lineHeight='" + lineSpacing + "'" +
                ",document.body.style.paddingBottom='" + capPaddingPx + "px');",
            null,
        )
        if (autoFocus && editable) controller.webView?.requestFocus()
    }
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.allowFileAccess = false
                addJavascriptInterface(controller.bridge, QuickNoteEditorBridgeName)
                controller.webView = this
                loadUrl(QuickNoteEditorUrl)
            }
        },
        modifier = modifier,
    )
    DisposableEffect(controller) {
        onDispose {
            val webView = controller.webView
            controller.webView = null
            controller.onReady = null
            controller.onChange = null
            controller.onTagContext = null
            controller.onSelection = null
            controller.onOpenExternal = null
            webView?.destroy()
        }
    }
}
