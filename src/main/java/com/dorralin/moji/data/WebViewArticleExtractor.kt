/*
 * Turns web pages into ExtractedArticle values using hidden WebViews and a bundled JavaScript
 * engine. extract parses HTML already in hand inside an offline WebView that loads the engine page
 * from assets. captureRenderedArticle loads the live page under renderMutex on the main
 * dispatcher. captureRenderedArticleAttempt then takes it through page load, challenge waits,
 * lazy-image scrolling and stability polling before it injects the engine script. Every script
 * result passes through evaluate and javascriptString, and parseResult maps the engine's JSON.
 * Each wait installs its own WebViewClient, so only one wait can receive a WebView's callbacks at
 * a time.
 */
package com.dorralin.moji.data

import android.content.Context
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Class and id fragments that identify article markup. The probe scripts below spell out this
 * list, followed by MODERN_ARTICLE_CONTENT_MARKERS, as one inline regex instead of reading these
 * constants, so an edit here must be copied there to keep the checks in step.
 */
const val ARTICLE_CONTENT_MARKERS =
    "article_content|article-detail|article\\.article|RichText|PostContent|zhuanlan|" +
        "content\\.article|main-content|entry-content|post-content|" +
        "article-body|article__content|hb-bbs-link__content|hb-article|" +
        "post__content|feed-detail|message-image-group|rich_media_content|js_content|" +
        "js_image_content|img_list|picture_page_info_list|tap-rich-content|topic-richtext|" +
        "moment-page__content|dtlanding|jsonData|blog-content-box|context6|" +
        "noteData|noteDetailMap"

/**
 * Markers used by documentation and markdown renderers; in the inline regexes they follow the
 * older list, joined by a pipe.
 */
const val MODERN_ARTICLE_CONTENT_MARKERS =
    "prose|mdx-content|markdown-body|vp-doc|theme-doc-markdown|doc-content|md-content|article-content"

// Pages on these hosts only show their content after scripts have run; malformed URLs count as not requiring it.
fun requiresRenderedContent(url: String): Boolean = runCatching {
    // URI.host is null for host-less input, so it becomes empty and neither test matches. The
    // suffix check includes the dot: "m.xiaoheihe.cn" matches, "otherxiaoheihe.cn" does not.
    val host = URI(url).host.orEmpty()
    host.equals("xiaoheihe.cn", ignoreCase = true) ||
        host.endsWith(".xiaoheihe.cn", ignoreCase = true)
}.getOrDefault(false)

class WebViewArticleExtractor(context: Context) {
    // WebViews are built from the application context when there is one, falling back to the given
    // context when applicationContext is null.
    private val appContext = context.applicationContext ?: context
    // Serialises captureRenderedArticle calls so that only one live page is rendered through it at
    // a time.
    private val renderMutex = Mutex()
    // Read from assets once, on first use by extractRenderedDocument; SYNCHRONIZED stops
    // concurrent first reads from loading it twice.
    private val articleEngineScript: String by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        appContext.assets.open("clip-engine/article-extractor.js").bufferedReader().use { it.readText() }
    }

    // Runs on the main dispatcher because WebViews must be created and driven on the UI thread.
    // The HTML is never fetched here. It is passed into the bundled engine page, whose network
    // loads are blocked, and parseResult maps the engine's JSON reply, throwing if the engine
    // reported an error.
    suspend fun extract(html: String, pageUrl: String): ExtractedArticle = withContext(Dispatchers.Main) {
        val raw = suspendCancellableCoroutine<String> { continuation ->
            val webView = parserWebView()
            // Guards against a second resumption; finish destroys the parser WebView before it
            // resumes, so the view is discarded once a result arrives.
            var finished = false
            fun finish(result: Result<String>) {
                if (finished) return
                finished = true
                webView.destroy()
                continuation.resumeWith(result)
            }
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // The bundled engine page is ready; hand it the document to parse.
                    val script = "window.MojiArticleExtractor.extract(${JSONObject.quote(html)}, ${JSONObject.quote(pageUrl)})"
                    // evaluateJavascript hands back the JSON encoding of the script's value;
                    // javascriptString unwraps it, and a non-string result becomes a failure that
                    // finish passes on to the caller.
                    view.evaluateJavascript(script) { value -> finish(runCatching { javascriptString(value) }) }
                }
            }
            // If the caller is cancelled before the engine answers, the WebView is destroyed here
            // instead of in finish.
            continuation.invokeOnCancellation { webView.destroy() }
            // The client is attached before loading so that onPageFinished cannot be missed; the
            // engine call runs only after this asset page finishes.
            webView.loadUrl("file:///android_asset/clip-engine/index.html")
        }
        raw.parseResult()
    }

    /**
     * Renders the page in its own JavaScript-enabled WebView, waits for the DOM to
     * settle, then runs the article engine on the rendered document.
     */
    suspend fun captureRenderedArticle(url: String): RenderedArticle = renderMutex.withLock {
        // The lock is taken before switching to the main thread, so a waiting caller suspends
        // without occupying the UI thread.
        withContext(Dispatchers.Main) { captureRenderedArticleLocked(url) }
    }

    // Expects to run on the main thread with renderMutex held, as captureRenderedArticle arranges.
    // Each user agent gets one timed attempt. An attempt that times out or returns null moves on
    // to the next, and the method throws only after all are used. Example: a Zhihu desktop attempt
    // that hangs is cut off at 30 s and the mobile attempt gets another 30 s, so the caller waits
    // up to about 60 s; any other page gets one 48 s attempt.
    internal suspend fun captureRenderedArticleLocked(url: String): RenderedArticle {
        val zhihuPage = isZhihuUrl(url)
        // Zhihu pages try a desktop and then a mobile Chrome identity; other pages keep
        // the WebView's default user agent.
        val userAgents = if (zhihuPage) {
            listOf(ZHIHU_CHROME_DESKTOP_USER_AGENT, ZHIHU_CHROME_MOBILE_USER_AGENT)
        } else {
            // With a null user agent, captureRenderedArticleAttempt leaves the WebView's default
            // identity unchanged.
            listOf(null)
        }
        for (userAgent in userAgents) {
            withTimeoutOrNull(if (zhihuPage) ZHIHU_RENDER_ATTEMPT_TIMEOUT_MS else RENDER_TIMEOUT_MS) {
                captureRenderedArticleAttempt(url, userAgent)
            }?.let { return it }
        }
        throw IllegalStateException("网页渲染超时，未能获得稳定的文章内容")
    }

    // Returns null when the page never settles into usable content, so the caller can try again,
    // and throws SecurityChallengeRequired while a verification page is still showing. The WebView
    // is created for each attempt and destroyed in finally, whether the attempt succeeds, fails,
    // times out or is cancelled.
    internal suspend fun captureRenderedArticleAttempt(url: String, userAgent: String?): RenderedArticle? {
        val webView = renderedPageWebView()
        val requiresArticleDom = requiresRenderedContent(url)
        return try {
            // For Zhihu, a null user agent falls back to the desktop identity, and cookies are
            // enabled before the first load so that cookies set during verification are kept.
            if (isZhihuUrl(url)) configureZhihuWebView(webView, userAgent ?: ZHIHU_CHROME_DESKTOP_USER_AGENT)
            awaitPageLoad(webView, url)
            // Shared budget for challenge waits and proof-of-work follow-ups across both loops
            // below, capped at MAX_SECURITY_CHALLENGE_RELOADS (3). Example: two rounds here leave
            // one for the later loop.
            var verifications = 0
            while (verifications < MAX_SECURITY_CHALLENGE_RELOADS &&
                (securityChallengePresent(webView) || isSelfSubmittingProofOfWorkPage(webView))
            ) {
                if (isSelfSubmittingProofOfWorkPage(webView)) {
                    // The page solves its proof of work and submits itself; wait for the next document.
                    awaitNextPageLoad(webView)
                    verifications++
                    continue
                }
                // A visible challenge page: poll until it clears or new cookies appear, then
                // reload the original URL.
                awaitSecurityChallengeResolution(webView, url)
                verifications++
            }
            if (securityChallengePresent(webView)) {
                throw SecurityChallengeRequired(url)
            }
            // Scrolling first makes lazy images request their sources before stability is
            // measured.
            prepareLazyImages(webView)
            // false means the probe saw a blocked or empty page for too long, or never saw stable
            // metrics within the poll budget.
            if (!waitForStableDocument(webView, requiresArticleDom)) {
                if (securityChallengePresent(webView)) {
                    throw SecurityChallengeRequired(url)
                }
                // A proof-of-work page that showed up late: follow its submissions and measure again.
                if (!isSelfSubmittingProofOfWorkPage(webView)) return null
                // This wait follows the first submission even when the budget is spent; the loop
                // then follows further submissions only while budget remains.
                awaitNextPageLoad(webView)
                while (verifications < MAX_SECURITY_CHALLENGE_RELOADS && isSelfSubmittingProofOfWorkPage(webView)) {
                    awaitNextPageLoad(webView)
                    verifications++
                }
                prepareLazyImages(webView)
                if (!waitForStableDocument(webView, requiresArticleDom)) return null
            }
            // Records the final URL after redirects when the WebView reports a non-blank one,
            // otherwise the requested URL.
            RenderedArticle(extractRenderedDocument(webView), webView.url?.takeIf { it.isNotBlank() } ?: url)
        } finally {
            webView.destroy()
        }
    }

    // Offline parser view: scripts run so the engine works, but network loads are blocked and DOM
    // storage is off, so HTML handed to the engine cannot fetch remote resources.
    private fun parserWebView() = WebView(appContext).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = false
        settings.allowContentAccess = false
        settings.allowFileAccess = true
        settings.blockNetworkLoads = true
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setSupportMultipleWindows(false)
        settings.mediaPlaybackRequiresUserGesture = true
    }

    // Live-page view: JavaScript and DOM storage are on so sites render as in a browser, while
    // file access is off, mixed content is refused, Safe Browsing is on and no popup windows open.
    private fun renderedPageWebView() = WebView(appContext).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowContentAccess = false
        settings.allowFileAccess = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.safeBrowsingEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.setSupportMultipleWindows(false)
        settings.mediaPlaybackRequiresUserGesture = true
    }

    // CookieManager is process-wide, so setAcceptCookie affects every WebView; third-party cookies
    // are enabled only for this view.
    private fun configureZhihuWebView(webView: WebView, userAgent: String) {
        webView.settings.userAgentString = userAgent
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
    }

    // A null host makes equals false and the safe call false, so host-less URLs do not count;
    // parse errors also give false.
    private fun isZhihuUrl(value: String) = runCatching {
        val host = URI(value).host
        host.equals("zhihu.com", ignoreCase = true) || host?.endsWith(".zhihu.com", ignoreCase = true) == true
    }.getOrDefault(false)

    // Used by shouldOverrideUrlLoading, so only http and https navigations proceed; schemes such
    // as intent: or javascript: and unparsable URLs are blocked.
    private fun isSafeNavigationUrl(value: String) = runCatching {
        URI(value).scheme?.lowercase(Locale.ROOT) in setOf("http", "https")
    }.getOrDefault(false)

    /**
     * Human-readable label for the primary SSL error, used in thrown messages.
     */
    private fun sslErrorLabel(error: SslError): String = when (error.primaryError) {
        SslError.SSL_NOTYETVALID -> "证书尚未生效"
        SslError.SSL_EXPIRED -> "证书已过期"
        SslError.SSL_IDMISMATCH -> "证书与域名不匹配"
        SslError.SSL_UNTRUSTED -> "设备不信任该证书（可能是系统根证书缺失或网络被代理）"
        SslError.SSL_DATE_INVALID -> "证书有效期或系统时间异常"
        SslError.SSL_INVALID -> "证书无效"
        else -> "证书校验失败"
    }

    // Decides whether an SSL error fails the whole load. Errors on the page's own host, or on a
    // parent or child domain of it, are fatal. Errors on other hosts only lose that resource,
    // since the handler is cancelled either way. Example: with page news.example.org, an error on
    // img.news.example.org is fatal, but one on cdn.example.net is not. If either host cannot be
    // found, the error is fatal.
    private fun isFatalSslError(error: SslError, pageUrl: String): Boolean {
        val errorHost = runCatching { URI(error.url).host.orEmpty().lowercase(Locale.ROOT) }.getOrDefault("")
        val pageHost = runCatching { URI(pageUrl).host.orEmpty().lowercase(Locale.ROOT) }.getOrDefault("")
        if (errorHost.isEmpty() || pageHost.isEmpty()) return true
        return errorHost == pageHost || errorHost.endsWith(".$pageHost") || pageHost.endsWith(".$errorHost")
    }

    private fun sslErrorMessage(error: SslError, pageUrl: String): String {
        // Prefers the host that raised the error and falls back to the page host, so the message
        // names the domain whose certificate failed.
        val errorHost = runCatching { URI(error.url).host?.takeIf { it.isNotBlank() } }.getOrNull()
            ?: runCatching { URI(pageUrl).host }.getOrNull()
        val detail = sslErrorLabel(error)
        return if (errorHost.isNullOrBlank()) {
            "动态页面 TLS 验证失败（$detail）"
        } else {
            "动态页面 TLS 验证失败（$errorHost：$detail）"
        }
    }

    // Loads originalUrl and resumes once the main frame is visible or has finished, whichever
    // comes first; the completed flag drops later callbacks. Main-frame errors, fatal SSL errors
    // and a lost render process resume with an IllegalStateException, and sub-resource errors are
    // ignored. Installing this client replaces any earlier one, so callbacks meant for a previous
    // wait end up here.
    private suspend fun awaitPageLoad(webView: WebView, originalUrl: String) = suspendCancellableCoroutine<Unit> { continuation ->
        var completed = false
        fun finish(result: Result<Unit>) {
            if (completed) return
            completed = true
            if (continuation.isActive) continuation.resumeWith(result)
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = !isSafeNavigationUrl(request.url.toString())
            override fun onPageFinished(view: WebView, finishedUrl: String) {
                super.onPageFinished(view, finishedUrl)
                finish(Result.success(Unit))
            }
            override fun onPageCommitVisible(view: WebView, url: String) {
                super.onPageCommitVisible(view, url)
                // Return as soon as the main frame becomes visible; the stability
                // polling waits for the rest of the page.
                finish(Result.success(Unit))
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) finish(Result.failure(IllegalStateException("动态页面加载失败：${error.description}")))
            }
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Cancelling means the certificate is never accepted; only whether the load fails
                // depends on the host check.
                handler.cancel()
                if (isFatalSslError(error, originalUrl)) {
                    finish(Result.failure(IllegalStateException(sslErrorMessage(error, originalUrl))))
                }
            }
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                finish(Result.failure(IllegalStateException("网页渲染进程已终止")))
                // Returning true tells the framework that the app handled the crash, so the
                // process is not killed; the dead WebView is destroyed in the attempt's finally
                // block.
                return true
            }
        }
        // Cancellation, for example from the attempt timeout, stops the load; the caller destroys
        // the WebView itself.
        continuation.invokeOnCancellation { webView.stopLoading() }
        // Loaded after the client is set so that no callback is missed.
        webView.loadUrl(originalUrl)
    }

    // Scans the page with script, style, template and noscript blocks removed, so names inside
    // inline code do not trigger a match. It reports a challenge only when a verification marker
    // is present, no article marker is found and the visible text is under 1000 characters; a long
    // article that mentions captchas is not a challenge.
    private suspend fun isSecurityChallengePage(webView: WebView): Boolean {
        val value = evaluate(
            webView,
            """
(function(){
  var html = document.documentElement ? document.documentElement.outerHTML : '';
  // 只匹配可见页面：内联脚本里的资源名（例如 Next.js 的 CaptchaProvider chunk）、
  // 样式和模板并不代表当前页面需要验证，直接剔除后再匹配关键词。
  html = html.replace(/<script[\s\S]*?<\/script>/gi, ' ')
             .replace(/<style[\s\S]*?<\/style>/gi, ' ')
             .replace(/<template[\s\S]*?<\/template>/gi, ' ')
             .replace(/<noscript[\s\S]*?<\/noscript>/gi, ' ');
  var text = (document.body && document.body.innerText) || '';
  var hasContent = /article_content|article-detail|article\.article|RichText|PostContent|zhuanlan|content\.article|main-content|entry-content|post-content|article-body|article__content|hb-bbs-link__content|hb-article|post__content|feed-detail|message-image-group|rich_media_content|js_content|js_image_content|img_list|picture_page_info_list|tap-rich-content|topic-richtext|moment-page__content|dtlanding|jsonData|blog-content-box|context6|noteData|noteDetailMap|prose|mdx-content|markdown-body|vp-doc|theme-doc-markdown|doc-content|md-content|article-content/i.test(html);
  // 与桌面端（src/clip.ts detectCaptcha）及鸿蒙端保持同一份词表。
  var marker = document.querySelector('#zh-zse-ck, #js_verify') || /zh-zse-ck|zse-ck|js_verify|secitptpage\/verify|environment abnormal|百度安全验证|网络不给力，请稍后重试|403 Forbidden|系统升级|验证码|captcha|检测到异常请求|人机验证|安全验证|环境异常|请完成验证/i.test(html + '\n' + text);
  return String(Boolean(marker && !hasContent && text.length < 1000));
})()
    """.trimIndent(),
        )
        // The script returns the text true or false; any other reply counts as false.
        return value.equals("true", ignoreCase = true)
    }

    // A failed evaluation counts as no challenge; cancellation is rethrown so that the attempt
    // timeout still ends the wait.
    private suspend fun securityChallengePresent(webView: WebView): Boolean =
        runCatching { isSecurityChallengePage(webView) }.getOrElse { if (it is CancellationException) throw it; false }

    // Polls up to SECURITY_CHALLENGE_POLLS times, 500 ms apart, which is about 8 s. It returns as
    // soon as the challenge disappears. If the cookies for the URL change first, they are flushed
    // and the original URL is reloaded. When the polls run out with the challenge still showing,
    // the URL is reloaded once more, and the caller checks again.
    private suspend fun awaitSecurityChallengeResolution(webView: WebView, originalUrl: String) {
        val cookies = CookieManager.getInstance()
        // getCookie gives null when there are no cookies, so an empty string stands for no cookies
        // in the comparison.
        val initialCookies = cookies.getCookie(originalUrl).orEmpty()
        repeat(SECURITY_CHALLENGE_POLLS) {
            delay(SECURITY_CHALLENGE_POLL_DELAY_MS)
            if (!securityChallengePresent(webView)) return
            val currentCookies = cookies.getCookie(originalUrl).orEmpty()
            if (currentCookies != initialCookies) {
                cookies.flush()
                // A new cookie means the challenge was passed; reload the requested page with it.
                awaitPageLoad(webView, originalUrl)
                return
            }
        }
        if (!securityChallengePresent(webView)) return
        awaitPageLoad(webView, originalUrl)
    }

    // Recognises a page that computes a hash in script and posts its own form: it needs form#sec
    // with a tok input and an inline script mentioning sha512 or a process function.
    private suspend fun isSelfSubmittingProofOfWorkPage(webView: WebView): Boolean {
        val value = evaluate(
            webView,
            """
(function(){
  var form = document.querySelector('form#sec input[name="tok"], form#sec input#tok');
  var script = Array.from(document.scripts || []).map(function(item) { return item.textContent; }).join('\n');
  return String(Boolean(form && /sha512|function process/.test(script)));
})()
            """.trimIndent(),
        )
        return value.equals("true", ignoreCase = true)
    }

    // Starts no load itself; it only waits for the next onPageFinished caused by the page's own
    // navigation, such as a form submission. Only a lost render process fails the wait; otherwise
    // the caller's withTimeoutOrNull bounds it.
    private suspend fun awaitNextPageLoad(webView: WebView) = suspendCancellableCoroutine<Unit> { continuation ->
        var completed = false
        fun finish(result: Result<Unit>) {
            if (completed) return
            completed = true
            if (continuation.isActive) continuation.resumeWith(result)
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = !isSafeNavigationUrl(request.url.toString())
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                finish(Result.success(Unit))
            }
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                finish(Result.failure(IllegalStateException("网页渲染进程已终止")))
                return true
            }
        }
        // Cancellation stops any load in progress.
        continuation.invokeOnCancellation { webView.stopLoading() }
    }

    // Scrolls down in MAX_SCROLL_STEPS steps so lazy loaders reach each region, then copies the
    // best source into src and drops srcset and sizes so the image URL stays fixed. Example with
    // an 800 px tall viewport: the step is max(600, 680) = 680, so scrolls reach 680, 1360 … 5440
    // px, capped at the page height. The total pause is 8 × 180 + 350 = 1790 ms.
    private suspend fun prepareLazyImages(webView: WebView) {
        repeat(MAX_SCROLL_STEPS) { step ->
            evaluate(
                webView,
                "window.scrollTo(0, Math.min(document.documentElement.scrollHeight, ${step + 1} * Math.max(600, window.innerHeight * .85))); 'ok';",
            )
            delay(180L)
        }
        evaluate(
            webView,
            """
(function(){
  Array.from(document.images || []).forEach(function(img){
    var lazy = img.getAttribute('data-src') || img.getAttribute('data-original') || img.getAttribute('data-lazy-src') || img.getAttribute('data-actualsrc') || img.getAttribute('data-url');
    var source = img.currentSrc || lazy || img.getAttribute('src');
    if (source) img.setAttribute('src', source);
    img.removeAttribute('srcset'); img.removeAttribute('sizes');
  });
  window.scrollTo(0, 0); return 'ok';
})()
            """.trimIndent(),
        )
        delay(350L)
    }

    // Polls the probe up to STABILITY_POLLS times, 800 ms apart (about 14.4 s), and returns true
    // once three usable snapshots in a row agree. They agree when text length and scroll height
    // differ by less than 24 and the image and loaded-image counts are equal. Example: text
    // lengths 1000, 1010, 1015 with the same images give stableCount 1, then 2, so it returns
    // after about 2.4 s. A failed probe is skipped without resetting the comparison.
    private suspend fun waitForStableDocument(webView: WebView, requiresArticleDom: Boolean): Boolean {
        var previous: PageMetrics? = null
        var stableCount = 0
        var blockedCount = 0
        var lastSnapshot: PageSnapshot? = null
        repeat(STABILITY_POLLS) {
            delay(STABILITY_POLL_DELAY_MS)
            val snapshot = runCatching {
                pageSnapshot(evaluate(webView, PROBE_SCRIPT))
            }.getOrNull() ?: return@repeat
            lastSnapshot = snapshot
            // When the host needs article markup, pages without it reset the comparison but do not
            // count as blocked, so only the poll budget ends the wait.
            if (requiresArticleDom && !snapshot.hasContent) {
                stableCount = 0
                previous = null
                return@repeat
            }
            // Blocked text, or a thin page without article markup (under 200 characters), resets
            // stability; MAX_BLOCKED_POLLS such polls in a row (8 × 800 ms) give up early.
            if (snapshot.blocked || (!snapshot.hasContent && snapshot.textLength < 200)) {
                stableCount = 0
                previous = null
                blockedCount++
                if (blockedCount >= MAX_BLOCKED_POLLS) return false
                return@repeat
            }
            // Any usable snapshot breaks a run of blocked polls.
            blockedCount = 0
            val current = PageMetrics(snapshot.textLength, snapshot.imageCount, snapshot.loadedImages, snapshot.scrollHeight)
            val prior = previous
            stableCount = if (
                prior != null &&
                abs(prior.textLength - current.textLength) < 24 &&
                prior.imageCount == current.imageCount &&
                prior.loadedImages == current.loadedImages &&
                abs(prior.scrollHeight - current.scrollHeight) < 24
            ) stableCount + 1 else 0
            previous = current
            if (stableCount >= 2) return true
        }
        // Once the budget is spent, the last snapshot decides. An unblocked page is accepted even
        // though it never settled if it has article markup, or, when markup is not required, at
        // least 200 characters. Example: 500 characters, no markup, not required gives true.
        val snapshot = lastSnapshot
        return snapshot != null && !snapshot.blocked && (!requiresArticleDom || snapshot.hasContent) && (snapshot.hasContent || snapshot.textLength >= 200)
    }

    // Injects the engine into the live page instead of loading the engine asset, checks that it
    // defined window.MojiArticleExtractor.extract, then runs it on the rendered DOM and the
    // current location.
    private suspend fun extractRenderedDocument(webView: WebView): ExtractedArticle {
        val ready = evaluate(webView, "$articleEngineScript\n; String(Boolean(window.MojiArticleExtractor && window.MojiArticleExtractor.extract));")
        check(ready.equals("true", true)) { "正文引擎初始化失败" }
        val raw = evaluate(webView, "window.MojiArticleExtractor.extract(document.documentElement.outerHTML, location.href)")
        return raw.parseResult()
    }

    // evaluateJavascript calls back on the main thread with the JSON encoding of the script's
    // value, and javascriptString unwraps it, so every script passed here must return a string.
    private suspend fun evaluate(webView: WebView, script: String): String = suspendCancellableCoroutine { continuation ->
        webView.evaluateJavascript(script) { value -> continuation.resumeWith(runCatching { javascriptString(value) }) }
    }

    // Maps the engine's JSON. A non-blank error field or a missing captureReport throws
    // IllegalStateException. Optional strings become null when absent, JSON null or blank; a
    // publishedAt of 0 or less becomes null; and blank favicon candidates are dropped. Example:
    // {"title":" A ","publishedAt":0} with a report gives title "A" and no date.
    private fun String.parseResult(): ExtractedArticle {
        val obj = JSONObject(this)
        obj.optString("error").takeIf(String::isNotBlank)?.let { error(it) }
        val report = obj.optJSONObject("captureReport")?.toCaptureReport() ?: error("正文引擎未返回质量报告")
        val faviconCandidates = obj.optJSONArray("faviconCandidates")?.let { array ->
            buildList {
                for (i in 0 until array.length()) {
                    array.optString(i).takeIf(String::isNotBlank)?.let { add(it) }
                }
            }
        }.orEmpty()
        return ExtractedArticle(
            obj.optString("title").trim(),
            obj.optString("content"),
            obj.optNullableString("excerpt"),
            obj.optNullableString("author"),
            obj.optNullableString("cover"),
            obj.optNullableString("favicon"),
            faviconCandidates,
            obj.optNullableString("canonicalUrl"),
            obj.optNullableString("siteName"),
            obj.optNullableString("language"),
            obj.optLong("publishedAt").takeIf { it > 0L },
            obj.optNullableString("contentKind"),
            report,
            emptyList(),
        )
    }

    // Missing fields take defaults: status "partial" and 0 for the numbers; blank warnings are
    // skipped.
    private fun JSONObject.toCaptureReport(): CaptureReport {
        val warnings = optJSONArray("warnings")?.let { array ->
            buildList {
                for (i in 0 until array.length()) {
                    array.optString(i).takeIf(String::isNotBlank)?.let { add(it) }
                }
            }
        }.orEmpty()
        return CaptureReport(
            optString("status", "partial"),
            optLong("capturedAt"),
            optInt("textLength"),
            optInt("totalImages"),
            optInt("savedImages"),
            optInt("failedImages"),
            warnings,
        )
    }

    // Checking isNull first keeps a JSON null from passing through optString; missing, null and
    // blank values all give null, and any other value is trimmed.
    private fun JSONObject.optNullableString(name: String): String? =
        if (has(name) && !isNull(name)) optString(name).trim().takeIf(String::isNotBlank) else null

    // Missing probe fields read as 0 or false, so a partial reply looks like an empty, unblocked
    // page.
    private fun pageSnapshot(raw: String): PageSnapshot {
        val obj = JSONObject(raw)
        return PageSnapshot(
            textLength = obj.optInt("textLength"),
            imageCount = obj.optInt("imageCount"),
            loadedImages = obj.optInt("loadedImages"),
            scrollHeight = obj.optInt("scrollHeight"),
            blocked = obj.optBoolean("blocked"),
            hasContent = obj.optBoolean("hasContent"),
        )
    }

    // Example: a script returning 'ok' yields the quoted text "ok", which decodes to ok. A result
    // of undefined arrives as null and a number decodes as a number; neither is a String, so both
    // throw.
    internal fun javascriptString(raw: String): String = JSONTokener(raw).nextValue() as? String ?: error("WebView 返回了无效的 JavaScript 结果")

    private companion object {
        // Per-attempt limit for pages other than Zhihu; Zhihu uses ZHIHU_RENDER_ATTEMPT_TIMEOUT_MS
        // for each user agent.
        const val RENDER_TIMEOUT_MS = 48_000L
        const val MAX_SCROLL_STEPS = 8
        const val SECURITY_CHALLENGE_POLLS = 16
        // Shared cap on challenge waits and proof-of-work follow-ups within one attempt.
        const val MAX_SECURITY_CHALLENGE_RELOADS = 3
        const val SECURITY_CHALLENGE_POLL_DELAY_MS = 500L
        const val STABILITY_POLLS = 18
        const val STABILITY_POLL_DELAY_MS = 800L
        const val MAX_BLOCKED_POLLS = 8
        const val ZHIHU_RENDER_ATTEMPT_TIMEOUT_MS = 30_000L
        const val ZHIHU_CHROME_DESKTOP_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
        const val ZHIHU_CHROME_MOBILE_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
        // Reports text length, image counts, scroll height and two flags as a JSON string. Unlike
        // isSecurityChallengePage, it matches markers against innerHTML with scripts left in, and
        // it tests its block words only against visible text.
        const val PROBE_SCRIPT = """
            (function(){
              var html = document.documentElement ? document.documentElement.innerHTML : '';
              var text = (document.body && document.body.innerText) || '';
              var hasContent = /article_content|article-detail|article\.article|RichText|PostContent|zhuanlan|content\.article|main-content|entry-content|post-content|article-body|article__content|hb-bbs-link__content|hb-article|post__content|feed-detail|message-image-group|rich_media_content|js_content|js_image_content|img_list|picture_page_info_list|tap-rich-content|topic-richtext|moment-page__content|dtlanding|jsonData|blog-content-box|context6|noteData|noteDetailMap|prose|mdx-content|markdown-body|vp-doc|theme-doc-markdown|doc-content|md-content|article-content/i.test(html);
              // Real articles can discuss security verification themselves. Treat these
              // words as a block only when the page has no recognizable article structure.
              var blocked = !hasContent && /网络不给力|请稍后重试|安全验证|验证码|captcha|滑动验证|人机验证|系统升级|检测到异常请求/i.test(text);
              var images = Array.from(document.images || []);
              return JSON.stringify({ textLength: text.length, blocked: blocked, hasContent: hasContent,
                imageCount: images.length, loadedImages: images.filter(function(img){ return img.complete && img.naturalWidth > 0; }).length,
                scrollHeight: Math.max(document.documentElement.scrollHeight || 0, document.body ? document.body.scrollHeight : 0) });
            })()
        """
    }

    // The four numbers compared between polls; blocked and hasContent are left out because they
    // decide whether a poll counts at all.
    private data class PageMetrics(
        val textLength: Int,
        val imageCount: Int,
        val loadedImages: Int,
        val scrollHeight: Int,
    )

    // One probe reply as decoded by pageSnapshot.
    private data class PageSnapshot(
        val textLength: Int,
        val imageCount: Int,
        val loadedImages: Int,
        val scrollHeight: Int,
        val blocked: Boolean,
        val hasContent: Boolean,
    )
}
