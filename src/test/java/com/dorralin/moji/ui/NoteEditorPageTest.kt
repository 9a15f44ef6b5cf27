package com.dorralin.moji.ui

import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.webview.HtmlUnitWebView

/** The editor page's script (assets/note-editor) run in the renderer stand-in, driven as NoteEditorController drives it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HtmlUnitWebView::class])
class NoteEditorPageTest {
    /**
     * A WebView under the HtmlUnitWebView shadow loads NoteEditorUrl, and the controller, given
     * that view through its webView property, sends content, commands and image inserts to the
     * page. Results come back through callbacks that run only when the main looper is idled, so
     * every read is followed by idle() before its assert.
     */
    @Test
    fun setsContentBoldsTheSelectionAndGivesTheHtmlBack() {
        val webView = WebView(ApplicationProvider.getApplicationContext())
        // The editor page is script, so it does nothing without JavaScript.
        webView.settings.javaScriptEnabled = true
        val controller = NoteEditorController().also { it.webView = webView }
        webView.loadUrl(NoteEditorUrl)
        // Lets the page finish loading before the controller's first call.
        shadowOf(Looper.getMainLooper()).idle()

        controller.setContent("<p>hello world</p>")
        // The user selects "hello".
        webView.evaluateJavascript(
            "var r=document.createRange();var t=document.body.firstChild.firstChild;r.setStart(t,0);r.setEnd(t,5);" +
                "var s=window.getSelection();s.removeAllRanges();s.addRange(r);",
            null,
        )
        controller.command("bold")
        controller.command("blockStyle", "h2")
        var html: String? = null
        controller.getHtml { html = it }
        shadowOf(Looper.getMainLooper()).idle()
        // bold wraps the selection in strong, and the h2 block style turns the whole paragraph
        // into an h2.
        assertEquals("<h2><strong>hello</strong> world</h2>", html)

        var inserted: Boolean? = null
        controller.insertImage("moji-asset://asset/ab.png", "photo") { inserted = it }
        shadowOf(Looper.getMainLooper()).idle()
        // true means the page accepted the image.
        assertEquals(true, inserted)
        controller.getHtml { html = it }
        shadowOf(Looper.getMainLooper()).idle()
        // The image goes into a new paragraph after the heading, and an empty paragraph follows
        // it.
        assertEquals(
            "<h2><strong>hello</strong> world</h2><p><img src=\"moji-asset://asset/ab.png\" alt=\"photo\"></p><p><br></p>",
            html,
        )
        webView.destroy()
    }
}
