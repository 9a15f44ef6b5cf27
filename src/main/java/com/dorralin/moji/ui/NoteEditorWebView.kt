/*
 * Shows the note editor page in a NoteSelectionWebView and connects it to a NoteEditorController.
 * Each composition stores the latest callbacks with rememberUpdatedState and points the controller
 * hooks at them, so calls from the page reach current lambdas without rebuilding the WebView. The
 * factory builds the view once: it sets up JavaScript, registers the bridges, installs the client
 * with the first-load theme and loads the page. When the page reports ready, onReady seeds the
 * HTML and sets the mode and editability. Later changes to editability and theme go through
 * effects that act on the loaded page, and the DisposableEffect passes cleanup to
 * NoteEditorWebViewDisposer.
 */
package com.dorralin.moji.ui

import android.annotation.SuppressLint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File

/** The editor page; the same page serves quick notes (see [QuickNoteEditorUrl]). */
internal const val NoteEditorUrl = QuickNoteEditorUrl

/**
 * The note body in the editor page ([NoteEditorUrl]) on a [NoteSelectionWebView], driven through
 * [controller]. The page is seeded with [html] once it reports ready; later edits come back through
 * [onBodyChange], so [html] is not pushed again on every change.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun NoteEditorWebView(
    html: String,
    editable: Boolean,
    palette: MojiPalette,
    dark: Boolean,
    readerFontSize: Float,
    readerLineHeight: Float,
    readerParagraphSpacing: Float,
    readerWidth: Int,
    readerFontFamily: ReaderFontFamily,
    readerFontFile: File?,
    topContentInset: Int,
    controller: NoteEditorController,
    assetReader: (String) -> Pair<String, ByteArray>?,
    modifier: Modifier = Modifier,
    onFindResult: (index: Int, count: Int) -> Unit = { _, _ -> },
    onBodyChange: (String) -> Unit = {},
    onSelectionChange: (String?) -> Unit = {},
    onSelectedText: (quote: String, position: Int) -> Unit = { _, _ -> },
    onOpenClipReference: (String) -> Unit = {},
    onOpenLink: (String) -> Unit = {},
    onImageClick: (List<ImagePreviewItem>, Int) -> Unit = { _, _ -> },
    onRequestMetadata: () -> Unit = {},
) {
    // Kept as a State rather than a delegate so onReady reads .value when the page becomes ready,
    // which can be long after this composition; an html that changed in the meantime is the one
    // seeded.
    val currentHtml = rememberUpdatedState(html)
    val currentEditable = rememberUpdatedState(editable)
    val currentOnFindResult by rememberUpdatedState(onFindResult)
    val currentOnBodyChange by rememberUpdatedState(onBodyChange)
    val currentOnSelectionChange by rememberUpdatedState(onSelectionChange)
    val currentOnSelectedText by rememberUpdatedState(onSelectedText)
    val currentOnOpenClipReference by rememberUpdatedState(onOpenClipReference)
    // Kept as a State object because the client built once in the factory receives the holder
    // itself and can read later values, not a snapshot; the same holds for the font file and asset
    // reader below.
    val currentOnOpenLink = rememberUpdatedState(onOpenLink)
    val currentOnImageClick by rememberUpdatedState(onImageClick)
    val currentOnRequestMetadata by rememberUpdatedState(onRequestMetadata)
    val currentReaderFontFile = rememberUpdatedState(readerFontFile)
    val currentAssetReader = rememberUpdatedState(assetReader)

    // These hooks are reassigned on every composition, not in an effect; the two extra onChange
    // arguments are ignored and only the HTML is forwarded.
    controller.onChange = { changedHtml, _, _ -> currentOnBodyChange(changedHtml) }
    controller.onSelection = { state -> currentOnSelectionChange(state) }
    controller.onTextSelection = { quote, position -> currentOnSelectedText(quote, position) }
    controller.onOpenClip = { clipId -> currentOnOpenClipReference(clipId) }
    controller.onOpenExternal = { url -> currentOnOpenLink.value(url) }
    // Runs on each ready signal from the page: content first, then tag mode off, because this page
    // also serves quick notes, then editability as it is at that moment.
    controller.onReady = {
        controller.setContent(currentHtml.value)
        controller.setTagMode(false)
        setEditorEditable(controller, currentEditable.value)
    }

    AndroidView(
        factory = { context ->
            NoteSelectionWebView(context).apply {
                // With file and content access off, the page can still load from android_asset,
                // which WebView serves separately from general file access.
                settings.javaScriptEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                interceptExternalLinks = true
                // This is only the initial value; the update block below keeps it matched to
                // editable on later compositions.
                suppressSystemSelectionMenu = currentEditable.value
                // A left swipe on the body asks the caller for the note's metadata.
                onBodySwipeLeft = { currentOnRequestMetadata() }
                // The third argument (whether counting is done) is ignored, so interim counts are
                // forwarded as well.
                setFindListener { activeMatchOrdinal, numberOfMatches, _ ->
                    currentOnFindResult(activeMatchOrdinal, numberOfMatches)
                }
                // Two JavaScript interfaces: the controller bridge under the shared editor name,
                // and image taps under "MojiImage", which gives the tapped list and index.
                addJavascriptInterface(controller.bridge, QuickNoteEditorBridgeName)
                addJavascriptInterface(ImageOpenBridge { items, index -> currentOnImageClick(items, index) }, "MojiImage")
                // Theme values here are this composition's snapshot and only theme the first load;
                // later changes come through applyTheme in the effect below.
                webViewClient = NoteEditorWebViewClient(
                    currentOnOpenLink, context, currentReaderFontFile, currentAssetReader, controller,
                    palette, dark, readerFontSize, readerLineHeight, readerParagraphSpacing, readerWidth,
                    readerFontFamily, readerFontFile, topContentInset
                )
                // Set before loadUrl, so onReady, setEditorEditable and applyTheme can reach the
                // view once the page is up.
                controller.webView = this
                loadUrl(NoteEditorUrl)
            }
        },
        modifier = modifier,
        update = { view -> view.suppressSystemSelectionMenu = editable },
    )

    // Entering or leaving edit mode switches the page's contenteditable.
    LaunchedEffect(controller, editable) { setEditorEditable(controller, editable) }
    // Theme changes after the first load are applied in place; the first load is themed by the
    // client's onPageFinished.
    LaunchedEffect(
        controller, palette, dark, readerFontSize, readerLineHeight, readerParagraphSpacing,
        readerWidth, readerFontFamily, readerFontFile, topContentInset
    ) {
        // Keyed on every theme input, so a change in any one of them reapplies the whole set.
        controller.applyTheme(
            palette, dark, readerFontSize, readerLineHeight, readerParagraphSpacing, readerWidth,
            readerFontFamily, readerFontFile, topContentInset
        )
    }
    // Keyed on controller, so cleanup runs when the composable leaves or a different controller is
    // passed.
    DisposableEffect(controller) { NoteEditorWebViewDisposer(controller) }
}

/**
 * Does nothing while controller.webView is null; the effect's first run can come before the page
 * has loaded, which is why onReady sets editability again.
 */
private fun setEditorEditable(controller: NoteEditorController, editable: Boolean) {
    // The document.body guard makes the script a no-op when the page has no body yet.
    controller.webView?.evaluateJavascript(
        "document.body&&(document.body.contentEditable=" + (if (editable) "'true'" else "'false'") + ");",
        null,
    )
}
