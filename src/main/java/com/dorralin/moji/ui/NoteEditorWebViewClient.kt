/*
 * Connects a note editor WebView to the app. It sends external web links to a callback, serves
 * fonts and packaged assets from app code instead of the network, and restyles the page each time
 * a load finishes. Link and asset handling read the callback, font file and asset reader through
 * State at the moment of each request, so they follow later updates. The theme values are plain
 * fields fixed when the client is built and go to the controller through applyTheme.
 */
package com.dorralin.moji.ui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.State
import java.io.ByteArrayInputStream
import java.io.File

internal class NoteEditorWebViewClient(
    private val currentOnOpenExternal: State<(String) -> Unit>,
    private val context: Context,
    private val currentReaderFontFile: State<File?>,
    private val currentAssetReader: State<(String) -> Pair<String, ByteArray>?>,
    private val controller: NoteEditorController,
    private val palette: MojiPalette,
    private val dark: Boolean,
    private val readerFontSize: Float,
    private val readerLineHeight: Float,
    private val readerParagraphSpacing: Float,
    private val readerWidth: Int,
    private val readerFontFamily: ReaderFontFamily,
    private val readerFontFile: File?,
    private val topContentInset: Int
) : WebViewClient() {

    /**
     * Only an http or https link in a NoteSelectionWebView whose interceptExternalLinks flag is on
     * goes to the external-open callback, and returning true stops the WebView from loading it.
     * Any other view, flag state or scheme falls through to the default handling.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            val uri = request?.url?.toString().orEmpty()
                            if ((view as? NoteSelectionWebView)?.interceptExternalLinks == true &&
                                (uri.startsWith("http://") || uri.startsWith("https://"))
                            ) {
                                currentOnOpenExternal.value(uri)
                                return true
                            }
                            return super.shouldOverrideUrlLoading(view, request)

    }

    /**
     * The checks run in a fixed order: bundled fonts first, then the local reader font, then
     * packaged assets, and the first match answers the request.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                            val url = request?.url?.toString().orEmpty()
                            val bundledFontResponse = readerBundledFontResponse(context, url)
                            if (bundledFontResponse != null) {
                                return bundledFontResponse
                            }
                            if (url.startsWith("moji-font://reader-local")) {
                                // The font file is read from State on each request, so a font
                                // chosen after the page loaded is served on the next fetch.
                                return readerFontResponse(currentReaderFontFile.value)
                            }
                            return when {
                                url.startsWith("https://appassets.androidplatform.net/moji-assets/") -> {
                                    val customScheme = url.replace(
                                        "https://appassets.androidplatform.net/moji-assets/",
                                        "moji-asset://asset/"
                                    )
                                    // An exception thrown by the reader and a missing asset both
                                    // end up as null here.
                                    val loaded = runCatching { currentAssetReader.value(customScheme) }.getOrNull()
                                    if (loaded == null) {
                                        // Answers with an empty 404 instead of null, so the page
                                        // gets a definite failure and the WebView does not fetch
                                        // the real host itself.
                                        WebResourceResponse(
                                            "text/plain",
                                            "UTF-8",
                                            404,
                                            "Not Found",
                                            emptyMap<String, String>(),
                                            ByteArrayInputStream(ByteArray(0))
                                        )
                                    } else {
                                        // The pair's first value is used as the MIME type and its
                                        // second as the body, and the encoding is left null.
                                        WebResourceResponse(
                                            loaded.first,
                                            null,
                                            ByteArrayInputStream(loaded.second)
                                        )
                                    }
                                }

                                url.startsWith("moji-asset://") -> {
                                    // Unlike the HTTPS path, a failed or missing lookup here
                                    // returns null, which leaves the request to the WebView's own
                                    // handling.
                                    val loaded = runCatching { currentAssetReader.value(url) }.getOrNull()
                                        ?: return null
                                    WebResourceResponse(
                                        loaded.first,
                                        null,
                                        ByteArrayInputStream(loaded.second)
                                    )
                                }

                                else -> super.shouldInterceptRequest(view, request)
                            }

    }

    override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            // These values are fixed at construction, so a theme change needs a
                            // new client. The readerFontFile passed here is the constructor field,
                            // not the State that font requests read.
                            controller.applyTheme(
                                palette = palette,
                                dark = dark,
                                readerFontSize = readerFontSize,
                                readerLineHeight = readerLineHeight,
                                readerParagraphSpacing = readerParagraphSpacing,
                                readerWidth = readerWidth,
                                readerFontFamily = readerFontFamily,
                                readerFontFile = readerFontFile,
                                topContentInset = topContentInset
                            )

    }
}
