/*
 * Drives the note editor page by building JavaScript calls to window.MojiNoteEditor and running
 * them with evaluateJavascript on whichever WebView is currently in the webView field. Every
 * string argument goes through json(), so it arrives as a quoted JS literal, and every call is
 * guarded with "window.MojiNoteEditor&&", so nothing runs until the page script defines that
 * object. Events flow back the other way through the nested NoteEditorBridge, which posts each one
 * to the main-thread Handler and then invokes the matching callback field. While webView is null,
 * commands do nothing, and methods with a result callback report null or false at once. applyTheme
 * turns the palette, typography, width and font settings into one script.
 */
package com.dorralin.moji.ui

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.io.File
import org.json.JSONObject

/**
 * 驱动笔记编辑器 WebView 中的 window.MojiNoteEditor。
 *
 * JS → Native 的回调经 addJavascriptInterface 暴露的 [NoteEditorBridge] 传回，
 * 再转到主线程分发给各个回调。
 */
class NoteEditorController {
    /**
     * Every method reads this field at call time, so it can be swapped or cleared at any point;
     * when it is null, calls become no-ops.
     */
    internal var webView: WebView? = null
    /**
     * These callback fields are read inside the task the bridge posts, when it runs on the main
     * thread; if a field is null at that moment, the event is dropped.
     */
    internal var onReady: (() -> Unit)? = null
    internal var onChange: ((html: String, text: String, words: Int) -> Unit)? = null
    internal var onSelection: ((state: String) -> Unit)? = null
    internal var onTextSelection: ((quote: String, position: Int) -> Unit)? = null
    internal var onOpenClip: ((clipId: String) -> Unit)? = null
    internal var onOpenExternal: ((url: String) -> Unit)? = null
    internal var onError: ((message: String) -> Unit)? = null
    internal var onTagContext: ((state: String) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    internal var pageMode: String = ""

    /**
     * The bridge keeps a reference back to this controller, so it always dispatches to the
     * callback fields as they stand when each posted task runs.
     */
    internal val bridge: NoteEditorBridge = NoteEditorBridge(this, main)

    /**
     * The name and value are both quoted, so command("bold") sends command("bold","") to the page,
     * and the script's result is ignored.
     */
    fun command(name: String, value: String = "") {
        val js = "window.MojiNoteEditor&&window.MojiNoteEditor.command(" + json(name) + "," + json(value) + ");"
        webView?.evaluateJavascript(js, null)
    }

    /**
     * The guard also checks that setTagMode exists, so a page without it skips the call; the flag
     * is written into the script as a bare true or false.
     */
    fun setTagMode(enabled: Boolean) {
        webView?.evaluateJavascript(
            "window.MojiNoteEditor&&window.MojiNoteEditor.setTagMode&&window.MojiNoteEditor.setTagMode(" + (if (enabled) "true" else "false") + ");",
            null,
        )
    }

    /**
     * The offsets are written as decimal integers, so replaceTag(3, 7, "#a") runs
     * replaceTag(3,7,"#a") in the page.
     */
    fun replaceTag(from: Int, to: Int, tag: String) {
        // 把编辑器中 from..to 范围的内容替换为 tag
        webView?.evaluateJavascript(
            "window.MojiNoteEditor&&window.MojiNoteEditor.replaceTag&&window.MojiNoteEditor.replaceTag(${from.toString()},${to.toString()},${json(tag)});",
            null,
        )
    }

    fun setContent(html: String) {
        webView?.evaluateJavascript(
            "window.MojiNoteEditor&&window.MojiNoteEditor.setContent(" + json(html) + ");",
            null,
        )
    }

    fun getHtml(onResult: (String?) -> Unit) {
        // With no WebView, onResult(null) is called synchronously before the method returns.
        val target = webView ?: run { onResult(null); return }
        target.evaluateJavascript(
            "window.MojiNoteEditor&&window.MojiNoteEditor.getHTML&&window.MojiNoteEditor.getHTML();",
        ) { value ->
            // evaluateJavascript 返回的是 JSON 字面量字符串（带外层引号）
            val decoded = runCatching {
                // A quoted string parses to the editor's HTML, so "\"<p>a</p>\"" gives <p>a</p>;
                // if the page object is missing, the script yields undefined and WebView reports
                // "null", which parses to JSONObject.NULL, so as? gives null; runCatching turns
                // parse errors into null too.
                org.json.JSONTokener(value).nextValue() as? String
            }.getOrNull()
            onResult(decoded)
        }
    }

    fun clearSelection() {
        webView?.evaluateJavascript(
            "window.MojiNoteEditor&&window.MojiNoteEditor.clearSelection&&window.MojiNoteEditor.clearSelection();",
            null,
        )
    }

    /** 用 WebView 原生查找高亮所有匹配；空白关键词则清除高亮 */
    fun findAll(term: String) {
        // With no WebView, this returns without clearing earlier highlights.
        val wv = webView ?: return
        if (term.isBlank()) {
            wv.clearMatches()
            return
        }
        // Matching runs asynchronously, and findNext then steps through the matches from the
        // latest search.
        wv.findAllAsync(term)
    }

    fun findNext(forward: Boolean) {
        webView?.findNext(forward)
    }

    /**
     * This has the same effect as findAll with a blank term.
     */
    fun clearFind() {
        webView?.clearMatches()
    }

    /** 把 attrs 以 JSON 字符串转发给 MojiNoteEditor.insertClipReference */
    fun insertClipReference(attrs: org.json.JSONObject) {
        // attrs is serialized and then quoted a second time, so the page receives a JSON string
        // and not an object; for example, {"id":"c1"} arrives as "{\"id\":\"c1\"}".
        val payload = attrs.toString()
        webView?.evaluateJavascript(
            "window.MojiNoteEditor&&window.MojiNoteEditor.insertClipReference(" + json(payload) + ");",
            null,
        )
    }

    fun insertQuickNote(content: String) {
        webView?.evaluateJavascript(
            "window.MojiNoteEditor&&window.MojiNoteEditor.insertQuickNote(" + json(content) + ");",
            null,
        )
    }

    fun insertPlainText(content: String, onResult: ((Boolean) -> Unit)? = null) {
        val wv = webView
        // Empty content short-circuits with false and never reaches the page; onResult may be
        // null, in which case the result is dropped.
        if (wv == null || content.isEmpty()) {
            onResult?.invoke(false)
            return
        }
        // The ternary yields false when insertPlainText is absent, and a missing MojiNoteEditor
        // yields undefined, reported as "null"; only a result that serializes exactly to "true"
        // counts as success, so a truthy 1 still gives false.
        wv.evaluateJavascript(
            "window.MojiNoteEditor&&window.MojiNoteEditor.insertPlainText?window.MojiNoteEditor.insertPlainText(${json(content)}):false;",
        ) { value ->
            onResult?.invoke(value == "true")
        }
    }

    fun insertImage(src: String, alt: String, onResult: (Boolean) -> Unit) {
        // With no WebView, false is reported synchronously; otherwise success again means the page
        // returned exactly true.
        val wv = webView ?: run { onResult(false); return }
        wv.evaluateJavascript(
            "window.MojiNoteEditor&&window.MojiNoteEditor.insertImage(${json(src)},${json(alt)});",
        ) { value ->
            onResult(value == "true")
        }
    }

    fun dismissEditorKeyboard() {
        // Blurring the focused element in the DOM comes first, then the Android view's focus is
        // cleared; each step is skipped when webView is null.
        webView?.evaluateJavascript("document.activeElement?.blur();", null)
        webView?.clearFocus()
    }

    /**
     * 把颜色 / 字体 / 排版参数应用到编辑器页面的 CSS 变量与 body inline style。
     *   • 配色 → documentElement 上的 CSS 变量（--bg / --paper / --text / --muted /
     *     --primary / --primary-soft / --border / --quote / --code-bg）
     *   • 字号 / 行距 / 段距 / 屏宽 / 字体 → --reader-line-height / --reader-paragraph-gap
     *     以及 body inline style
     *   • topContentInset > 0 时写入 body 的 padding-top
     */
    fun applyTheme(
        palette: MojiPalette,
        dark: Boolean,
        readerFontSize: Float,
        readerLineHeight: Float,
        readerParagraphSpacing: Float,
        readerWidth: Int,
        readerFontFamily: ReaderFontFamily,
        readerFontFile: File?,
        topContentInset: Int,
    ) {
        // themeCss returns a linked map, so the properties are set in a fixed order.
        val vars = themeCss(palette, dark)
        val styleJs = buildString {
            // 颜色 / 主题 token
            vars.entries.joinTo(this, separator = "") { (name, value) ->
                "document.documentElement.style.setProperty(${json(name)},${json(value)});"
            }
            // 排版变量 + body inline style
            append("document.documentElement.style.setProperty('--reader-line-height',${json(readerLineHeight.toString())});")
            // Units are appended to Float.toString, so a spacing of 1.2f gives "1.2em" and a font
            // size of 16f gives "16.0px"; the line height stays unitless, like "1.6".
            append("document.documentElement.style.setProperty('--reader-paragraph-gap',${json("${readerParagraphSpacing}em")});")
            append("document.body.style.setProperty('font-size',${json("${readerFontSize}px")});")
            append("document.body.style.setProperty('line-height',${json(readerLineHeight.toString())});")
            // A zero or negative inset leaves padding-top untouched, so a value set by an earlier
            // call stays in place.
            if (topContentInset > 0) {
                append("document.body.style.setProperty('padding-top',${json("${topContentInset}px")});")
            }
            // 屏宽：readerWidthSpec 返回 null 时不限宽
            val spec = readerWidthSpec(readerWidth)
            if (spec == null) {
                append("document.body.style.removeProperty('width');")
                append("document.body.style.setProperty('max-width','none');")
                append("document.body.style.setProperty('margin-left','0');")
                append("document.body.style.setProperty('margin-right','0');")
            } else {
                // For example, a spec with percent 90 and maxWidthPx 720 gives width 90% and
                // max-width 720px, and the auto margins centre the body.
                append("document.body.style.setProperty('width',${json("${spec.percent}%")});")
                append("document.body.style.setProperty('max-width',${json("${spec.maxWidthPx}px")});")
                append("document.body.style.setProperty('margin-left','auto');")
                append("document.body.style.setProperty('margin-right','auto');")
            }
            // 字体：把自带 / 导入字体的 @font-face 写进 #moji-reader-font，并设置 font-family。
            val fontCss = readerBundledFontFaceCss(readerFontFamily) +
                readerImportedFontFaceCss(readerFontFamily, readerFontFile)
            // The stack depends on whether readerFontFile is an existing regular file; a null file
            // counts as absent.
            val familyStack = readerFontStack(readerFontFamily, readerFontFile?.isFile == true)
            append("(() => {")
            append("let style=document.getElementById('moji-reader-font');")
            // The single style element is found by id and created only once, so repeated calls
            // replace the font rules instead of piling up new elements.
            append("if(!style){style=document.createElement('style');style.id='moji-reader-font';document.head.appendChild(style);}")
            append("style.textContent=${json(fontCss)};")
            append("document.body.style.setProperty('font-family',${json(familyStack)});")
            append("})();")
            // dark flag，方便页面内的细节判断
            append("document.documentElement.dataset.theme=${json(if (dark) "dark" else "light")};")
            // 先移除 body 的 'moji-font-ready' 标记，等字体加载完成并经过两帧排版后再加回；
            // 字体迟迟未就绪时 1.5s 后兜底加回。
            append("(() => {\n")
            // The timer, the fonts promise and its rejection handler can all call reveal, and this
            // flag makes sure the class is added only once.
            append("  let revealed = false;\n")
            append("  const reveal = () => {\n")
            append("    if (revealed) return;\n")
            append("    revealed = true;\n")
            append("    if (document.body) document.body.classList.add('moji-font-ready');\n")
            append("  };\n")
            // Removing the class first means it is added again only after this run's fonts have
            // settled or the timeout fires.
            append("  if (document.body) document.body.classList.remove('moji-font-ready');\n")
            append("  setTimeout(reveal, 1500);\n")
            append("  if (document.fonts && document.fonts.ready) {\n")
            append("    document.fonts.ready.then(\n")
            // Two nested frames pass before reveal runs, and a rejected fonts.ready calls reveal
            // straight away.
            append("      () => requestAnimationFrame(() => requestAnimationFrame(reveal)),\n")
            append("      reveal\n")
            append("    );\n")
            append("  } else {\n")
            // Without the Font Loading API, reveal waits for a single frame.
            append("    requestAnimationFrame(reveal);\n")
            append("  }\n")
            append("})();")
        }
        // The whole theme is applied in one evaluateJavascript call, so all the steps run together
        // in the page.
        webView?.evaluateJavascript(styleJs, null)
    }

    // 转成带引号并转义的 JS 字符串字面量
    private fun json(value: String): String = JSONObject.quote(value)

    // 每种配色都有 light/dark 两套颜色。
    private fun themeCss(palette: MojiPalette, dark: Boolean): Map<String, String> {
        // Each list follows the order in the comment below, and the indexes in the map further
        // down depend on it.
        val values = if (dark) {
            // 顺序：bg, text, muted, primary, primarySoft, border, quote, codeBg
            when (palette) {
                MojiPalette.TEAL -> listOf("#20251f", "#eef1eb", "#b1bbb4", "#86b9a6", "#263c34", "#333b36", "#df856b", "#29312d")
                MojiPalette.WARM -> listOf("#2b2523", "#f1e7dc", "#c1aea1", "#d39a78", "#4a3029", "#51413b", "#e09a78", "#382824")
                MojiPalette.MOON -> listOf("#252637", "#e8e8f5", "#b1b3c8", "#aab5eb", "#303452", "#464861", "#d090aa", "#292c47")
                MojiPalette.SEAL -> listOf("#29191a", "#f6eae5", "#d1b7b0", "#ee8067", "#542421", "#5b3939", "#d2ac66", "#351f20")
            }
        } else {
            when (palette) {
                MojiPalette.TEAL -> listOf("#ffffff", "#202925", "#65706a", "#315b4e", "#dceae3", "#d9ded9", "#c66a50", "#f1f4f1")
                MojiPalette.WARM -> listOf("#ffffff", "#382f29", "#71645b", "#93614d", "#f0dfd2", "#e2d5c8", "#a85f48", "#f5f0e9")
                MojiPalette.MOON -> listOf("#ffffff", "#303343", "#696b7c", "#68749d", "#e4e6f2", "#dcdce8", "#a4647f", "#f2f2f7")
                MojiPalette.SEAL -> listOf("#fff9f6", "#392625", "#735a55", "#a13226", "#f4d9d3", "#dfcbc7", "#9a7038", "#f7eeec")
            }
        }
        // --bg and --paper share values[0]; for TEAL light, both are #ffffff and --text is
        // #202925.
        return linkedMapOf(
            "--bg" to values[0],
            "--paper" to values[0],
            "--text" to values[1],
            "--muted" to values[2],
            "--primary" to values[3],
            "--primary-soft" to values[4],
            "--border" to values[5],
            "--quote" to values[6],
            "--code-bg" to values[7],
        )
    }

    /** JS → Native 回调通道。所有方法跨线程用 Handler.post 转主线程，调用方面不用关心线程。 */
    class NoteEditorBridge(
        private val controller: NoteEditorController,
        private val main: Handler,
    ) {
        /**
         * Each method returns Handler.post's result, which is true when the task was queued, and
         * the callback runs later on the main thread, so the JS caller never waits for it.
         */
        @android.webkit.JavascriptInterface
        fun onReady(): Boolean = main.post { controller.onReady?.invoke() }

        @android.webkit.JavascriptInterface
        fun onChange(html: String, text: String, words: Int): Boolean =
            main.post { controller.onChange?.invoke(html, text, words) }

        @android.webkit.JavascriptInterface
        fun onSelection(state: String): Boolean =
            main.post { controller.onSelection?.invoke(state) }

        @android.webkit.JavascriptInterface
        fun onTextSelection(quote: String, position: Int): Boolean =
            main.post { controller.onTextSelection?.invoke(quote, position) }

        @android.webkit.JavascriptInterface
        fun onOpenClip(clipId: String): Boolean =
            main.post { controller.onOpenClip?.invoke(clipId) }

        @android.webkit.JavascriptInterface
        fun onOpenExternal(url: String): Boolean =
            main.post { controller.onOpenExternal?.invoke(url) }

        @android.webkit.JavascriptInterface
        fun onError(message: String): Boolean =
            main.post { controller.onError?.invoke(message) }

        @android.webkit.JavascriptInterface
        fun onTagContext(state: String): Boolean =
            main.post { controller.onTagContext?.invoke(state) }
    }
}
