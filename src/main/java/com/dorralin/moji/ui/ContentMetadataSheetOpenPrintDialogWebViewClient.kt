/*
 * Starts printing once the WebView has finished loading its page, because the print adapter draws
 * from the loaded content. It gets the system PrintManager, builds an adapter named after the
 * item, and submits a job with an ISO A4 media size.
 */
package com.dorralin.moji.ui

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorralin.moji.data.ContentItem

class ContentMetadataSheetOpenPrintDialogWebViewClient internal constructor(
    private val context: Context,
    private val webView: WebView,
    private val item: ContentItem,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        val printManager = context.getSystemService("print") as PrintManager
        val title = item.title
        // A title that is empty or only whitespace falls back to the document name moji.
        val adapter = webView.createPrintDocumentAdapter(if (title.isBlank()) "moji" else title)
        printManager.print(
            "墨集导出",
            adapter,
            PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(),
        )
    }
}
