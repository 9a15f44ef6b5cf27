/*
 * Receives JavaScript callbacks from a WebView about text selection, selection previews and
 * annotation clicks, and forwards each as a reader value to the matching handler passed in at
 * construction. Android runs JavaScript interface methods on a background thread, so every handler
 * call is posted to the main looper.
 */
package com.dorralin.moji.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

class ClipSelectionBridge(
    private val selectionHandler: (ReaderSelection) -> Unit,
    private val previewHandler: (ReaderSelectionPreview?) -> Unit,
    private val annotationClickHandler: (annotationId: String, preview: ReaderSelectionPreview) -> Unit,
) {
    /**
     * Shared by all three callbacks so handlers always run on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onSelection(quote: String, position: Int, left: Double, top: Double, width: Double, height: Double) {
        main.post {
            // JavaScript numbers arrive as Double and are narrowed to Float here.
            selectionHandler(ReaderSelection(quote, position, left.toFloat(), top.toFloat(), width.toFloat(), height.toFloat()))
        }
    }

    @JavascriptInterface
    fun onSelectionPreview(rawRects: String, cursorX: Double, cursorY: Double) {
        // Parsing runs on the calling thread; a null result is still forwarded to previewHandler.
        val preview = parseSelectionPreview(rawRects, cursorX, cursorY)
        main.post {
            previewHandler(preview)
        }
    }

    @JavascriptInterface
    fun onAnnotationClick(annotationId: String, rawRects: String) {
        // If parsing yields null the click is dropped and annotationClickHandler is never called.
        val preview = parseSelectionPreview(rawRects, -1.0, -1.0) ?: return
        main.post {
            annotationClickHandler(annotationId, preview)
        }
    }
}
