// Stand-in for the device's WebView renderer (Chromium), which Robolectric does not have: a
// Robolectric shadow of android.webkit.WebView backed by the HtmlUnit headless browser. It loads
// pages (loadUrl / loadDataWithBaseURL) over plain HTTP, and file:///android_asset/ pages from the
// app's assets, runs their scripts, reports page start and
// finish (or a main-frame failure) to the WebViewClient on the main looper, and answers
// evaluateJavascript by running the script in the page and handing back its JSON-encoded value, as
// WebView does; objects given to addJavascriptInterface appear in the page as on a device; find in
// page (findAllAsync, findNext, clearMatches) reports to the FindListener; the page's timers run. As on a device, the view
// takes the bounds it is laid out with and takes the touches that land on it, its page's text is
// what it shows (pageText), and createPrintDocumentAdapter answers a plain adapter of the document
// name. Tests register it with @Config(shadows = [HtmlUnitWebView::class]).
package stubs.webview

import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.IOException
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.htmlunit.BrowserVersion
import org.htmlunit.Page
import org.htmlunit.StringWebResponse
import org.htmlunit.WebClient
import org.htmlunit.WebConnection
import org.htmlunit.WebRequest
import org.htmlunit.WebResponse
import org.htmlunit.WebResponseData
import org.htmlunit.WebWindow
import org.htmlunit.corejs.javascript.BaseFunction
import org.htmlunit.corejs.javascript.Context as JsContext
import org.htmlunit.corejs.javascript.Scriptable
import org.htmlunit.corejs.javascript.ScriptableObject
import org.htmlunit.corejs.javascript.Undefined
import org.htmlunit.html.HtmlPage
import org.htmlunit.javascript.JavaScriptEngine
import org.htmlunit.util.NameValuePair
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(WebView::class)
class HtmlUnitWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView
    private val main = Handler(Looper.getMainLooper())
    private var browser: WebClient? = null

    private fun browser(): WebClient = browser ?: AssetAwareBrowser(view).also { client ->
        client.options.isJavaScriptEnabled = settings.javaScriptEnabled
        client.options.isCssEnabled = true
        client.options.isThrowExceptionOnScriptError = false
        client.options.isThrowExceptionOnFailingStatusCode = false
        client.options.timeout = 20_000
        client.webConnection = UrlConnection()
        client.javaScriptEngine = BridgingEngine(client)
        // The window was made before this engine: its timers (setTimeout) run once it is registered.
        client.javaScriptEngine.registerWindowAndMaybeStartEventLoop(client.currentWindow)
        browser = client
    }

    // Objects given to addJavascriptInterface, by the name the page sees them under.
    private val bridges = linkedMapOf<String, Any>()

    @Implementation
    override fun addJavascriptInterface(obj: Any, interfaceName: String) {
        super.addJavascriptInterface(obj, interfaceName)
        bridges[interfaceName] = obj
    }

    // As on a device, each page finds window.<name> for every interface before its scripts run, with
    // the interface's @JavascriptInterface methods; a call reaches the Java object on the thread
    // that runs the script, and its arguments are converted to the method's parameter types.
    private inner class BridgingEngine(client: WebClient) : JavaScriptEngine(client) {
        override fun initialize(webWindow: WebWindow, page: Page) {
            super.initialize(webWindow, page)
            val window = webWindow.getScriptableObject<Scriptable>() ?: return
            contextFactory.call { cx ->
                bridges.forEach { (name, target) ->
                    val bridge = cx.newObject(window)
                    target.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }.forEach { method ->
                        ScriptableObject.putProperty(bridge, method.name, BridgeMethod(target, method, window))
                    }
                    ScriptableObject.putProperty(window, name, bridge)
                }
            }
        }
    }

    private class BridgeMethod(private val target: Any, private val method: Method, scope: Scriptable) :
        BaseFunction(scope, ScriptableObject.getFunctionPrototype(scope)) {
        override fun call(cx: JsContext, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? {
            val values = method.parameterTypes.mapIndexed { i, type ->
                val arg = args.getOrNull(i)
                when (type) {
                    String::class.java -> JsContext.toString(arg)
                    Int::class.javaPrimitiveType -> JsContext.toNumber(arg).toInt()
                    Long::class.javaPrimitiveType -> JsContext.toNumber(arg).toLong()
                    Double::class.javaPrimitiveType -> JsContext.toNumber(arg)
                    Float::class.javaPrimitiveType -> JsContext.toNumber(arg).toFloat()
                    Boolean::class.javaPrimitiveType -> JsContext.toBoolean(arg)
                    else -> arg
                }
            }
            return when (val result = method.invoke(target, *values.toTypedArray())) {
                null, is Unit -> Undefined.instance
                is String, is Boolean, is Number -> result
                else -> result.toString()
            }
        }
    }

    private fun currentPage(): HtmlPage? = browser?.currentWindow?.enclosedPage as? HtmlPage

    // ShadowWebView's loadUrl(url) comes here too.
    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        load(url) {
            if (url.startsWith(ASSET_PREFIX)) {
                browser().loadWebResponseInto(browser().loadWebResponse(WebRequest(URL(url))), browser().currentWindow)
            } else {
                browser().getPage<HtmlPage>(url)
            }
        }
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        val base = baseUrl ?: "about:blank"
        load(base) { browser().loadWebResponseInto(StringWebResponse(data, URL(base)), browser().currentWindow) }
    }

    // The page is fetched and its scripts run right here; the client hears about it on the main
    // looper afterwards, as it would from the renderer.
    private fun load(url: String, fetch: () -> Any?) {
        main.post { webViewClient?.onPageStarted(view, url, null) }
        val failure = try {
            fetch()
            null
        } catch (cause: IOException) {
            cause
        }
        if (failure == null) currentPage()?.executeJavaScript(RANGE_FIX)
        if (failure != null) {
            main.post { webViewClient?.onReceivedError(view, MainFrameRequest(url), LoadError(failure.toString())) }
        } else {
            main.post { webViewClient?.onPageFinished(view, this.url ?: url) }
        }
    }

    @Implementation
    override fun getUrl(): String? = currentPage()?.url?.toString() ?: super.getUrl()

    // Loads finish inside loadUrl, so nothing is in flight to stop.
    @Implementation
    fun stopLoading() = Unit

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        // Like WebView, the value comes back JSON-encoded and is "null" when the script throws or
        // yields undefined.
        val page = currentPage()
        val value = runCatching {
            page?.executeJavaScript("JSON.stringify((0, eval)(${JSONObject.quote(script)}))")?.javaScriptResult as? String
        }.getOrNull() ?: "null"
        main.post { callback?.onReceiveValue(value) }
    }

    // Find in page: the matches of the text in the page's text, case-insensitive, reported to the
    // FindListener with the active match (zero-based) and the count, as WebView does.
    private var findListener: WebView.FindListener? = null
    private var matchCount = 0
    private var activeMatch = 0

    @Implementation
    fun setFindListener(listener: WebView.FindListener?) {
        findListener = listener
    }

    @Implementation
    fun findAllAsync(find: String) {
        val text = currentPage()?.asNormalizedText().orEmpty()
        matchCount = if (find.isEmpty()) 0 else Regex(Regex.escape(find), RegexOption.IGNORE_CASE).findAll(text).count()
        activeMatch = 0
        reportFind()
    }

    @Implementation
    fun findNext(forward: Boolean) {
        if (matchCount > 0) activeMatch = (activeMatch + if (forward) 1 else matchCount - 1) % matchCount
        reportFind()
    }

    @Implementation
    fun clearMatches() {
        matchCount = 0
        activeMatch = 0
    }

    private fun reportFind() {
        val (active, count) = activeMatch to matchCount
        main.post { findListener?.onFindResultReceived(active, count, true) }
    }

    /** What the page shows, as text (the renderer's part); empty before a page has loaded. */
    fun pageText(): String = currentPage()?.asNormalizedText().orEmpty()

    // WebView hands its frame to the renderer, which under Robolectric keeps none (the view stays
    // 0x0 whatever its layout); here it keeps the frame as any View does, so touches land on it.
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(ViewFrame::class.java, view).setFrame(left, top, right, bottom)

    @ForType(View::class)
    private interface ViewFrame {
        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }

    // The page takes every touch that lands on the view, as the renderer does, so the view (and
    // its subclasses' own handling) gets the whole gesture.
    @Implementation(methodName = "onTouchEvent")
    fun pageTakesTouch(event: MotionEvent): Boolean = true

    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = PageDocument(documentName)

    // The adapter a print panel lays out and writes; there is no PDF renderer here, so writing fails.
    private class PageDocument(private val name: String) : PrintDocumentAdapter() {
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) =
            callback.onLayoutFinished(PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)

        override fun onWrite(pages: Array<PageRange>, file: ParcelFileDescriptor, cancel: CancellationSignal?, callback: WriteResultCallback) =
            callback.onWriteFailed("no PDF renderer on this machine")
    }

    @Implementation
    override fun destroy() {
        super.destroy()
        browser?.close()
        browser = null
    }

    // file:///android_asset/ pages (and the scripts they load) come from the app's assets, as on a device.
    private class AssetAwareBrowser(private val view: WebView) : WebClient(BrowserVersion.CHROME) {
        override fun loadWebResponse(request: WebRequest): WebResponse {
            // java.net.URL spells file:///android_asset/x as file:/android_asset/x.
            if (request.url.protocol != "file" || !request.url.path.startsWith("/android_asset/")) return super.loadWebResponse(request)
            val path = request.url.path.removePrefix("/android_asset/")
            val mime = when (path.substringAfterLast('.').lowercase()) {
                "html", "htm" -> "text/html"
                "js" -> "text/javascript"
                "css" -> "text/css"
                else -> "application/octet-stream"
            }
            val bytes = view.context.assets.open(path).use { it.readBytes() }
            return WebResponse(WebResponseData(bytes, 200, "OK", listOf(NameValuePair("Content-Type", "$mime; charset=utf-8"))), request, 0L)
        }
    }

    private class MainFrameRequest(private val address: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(address)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    private class LoadError(private val message: String) : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
        override fun getDescription(): CharSequence = message
    }

    // HtmlUnit's own HTTP client clashes with the Apache HTTP classes inside android-all, so the
    // browser fetches through the JDK; HtmlUnit still follows redirects itself.
    private class UrlConnection : WebConnection {
        override fun getResponse(request: WebRequest): WebResponse {
            val started = System.currentTimeMillis()
            val connection = request.url.openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.requestMethod = request.httpMethod.name
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            request.additionalHeaders.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val body = request.requestBody ?: request.requestParameters.takeIf { it.isNotEmpty() }?.joinToString("&") {
                URLEncoder.encode(it.name, "UTF-8") + "=" + URLEncoder.encode(it.value.orEmpty(), "UTF-8")
            }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(request.charset)) }
            }
            val status = connection.responseCode
            val bytes = (if (status >= 400) connection.errorStream else connection.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
            val headers = connection.headerFields.filterKeys { it != null }
                .flatMap { (name, values) -> values.map { NameValuePair(name, it) } }
            connection.disconnect()
            return WebResponse(WebResponseData(bytes, status, connection.responseMessage.orEmpty(), headers), request, System.currentTimeMillis() - started)
        }

        override fun close() = Unit
    }

    private companion object {
        const val ASSET_PREFIX = "file:///android_asset/"

        // HtmlUnit's Range.deleteContents/extractContents cut a range that starts and ends in one
        // text node as two separate cuts of the same node, losing the text after the range, and
        // leave the range uncollapsed; its cloneRange gives a range without boundaries. This makes
        // them work as in Chromium (DOM spec, "extract", "clone").
        val RANGE_FIX = """
            (function () {
              var p = Range.prototype, del = p.deleteContents, ext = p.extractContents;
              p.cloneRange = function () {
                var r = document.createRange();
                r.setStart(this.startContainer, this.startOffset);
                r.setEnd(this.endContainer, this.endOffset);
                return r;
              };
              function inOneText(r) {
                var n = r.startContainer;
                return n === r.endContainer && (n.nodeType === 3 || n.nodeType === 4 || n.nodeType === 8);
              }
              p.deleteContents = function () {
                if (!inOneText(this)) return del.call(this);
                this.startContainer.deleteData(this.startOffset, this.endOffset - this.startOffset);
                this.collapse(true);
              };
              p.extractContents = function () {
                if (!inOneText(this)) return ext.call(this);
                var n = this.startContainer, part = n.cloneNode(false);
                var fragment = n.ownerDocument.createDocumentFragment();
                part.data = n.substringData(this.startOffset, this.endOffset - this.startOffset);
                fragment.appendChild(part);
                n.deleteData(this.startOffset, this.endOffset - this.startOffset);
                this.collapse(true);
                return fragment;
              };
            })();
        """.trimIndent()
    }
}
