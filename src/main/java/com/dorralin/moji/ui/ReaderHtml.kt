package com.dorralin.moji.ui

import com.dorralin.moji.data.ContentHtmlSanitizer
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.renderReadOnlyHighlights

import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

/**
 * Fixed path of the system theme font file; the function below returns it only when it is a
 * readable, non-empty regular file.
 */
private const val HUAWEI_THEME_FONT_PATH = "/data/skin/fonts/DroidSansChinese.ttf"
const val HUAWEI_THEME_FONT_URL = "moji-font://huawei-theme"

/**
 * Maps the three supported reader widths to a percentage of the viewport and a pixel cap; any
 * other value yields null, which readerWidthCss treats as full width. For 820 the body gets
 * width:96% capped at 820px, so on a 400px viewport it is 384px wide, while on a 1000px viewport
 * it stops at 820px and is centred by auto margins.
 */
fun readerWidthSpec(width: Int): ReaderWidthSpec? = when (width) {
    680 -> ReaderWidthSpec(percent = 90, maxWidthPx = 680)
    820 -> ReaderWidthSpec(percent = 96, maxWidthPx = 820)
    960 -> ReaderWidthSpec(percent = 100, maxWidthPx = 960)
    else -> null
}

/**
 * Turns the width setting into body box rules, all !important so they beat the base stylesheet. An
 * unknown width such as 700 gives width 100%, no max-width and zero side margins; a known width
 * gives the percentage, the pixel cap and auto side margins for centring. border-box keeps the
 * body's own padding inside that width.
 */
private fun readerWidthCss(width: Int): String {
    val spec = readerWidthSpec(width) ?: return "box-sizing:border-box!important;width:100%!important;max-width:none!important;margin-left:0!important;margin-right:0!important;"
    return "box-sizing:border-box!important;width:${spec.percent}%!important;max-width:${spec.maxWidthPx}px!important;margin-left:auto!important;margin-right:auto!important;"
}

/**
 * Emits the user's typography as !important rules: CSS variables on html that the base p and li
 * rules read through var(), plus the body font size, line height and width box. Values are printed
 * with Kotlin's Float formatting, so the defaults 17f, 1.75f and 0.75f become font-size:17.0px,
 * line-height:1.75 and a 0.75em paragraph gap, overriding the unmarked :root defaults.
 */
private fun readerTypographyCss(
    fontSize: Float,
    lineHeight: Float,
    paragraphSpacing: Float,
    width: Int
): String {
    val height = lineHeight
    val gap = paragraphSpacing
    return "html{--reader-line-height:${height}!important;" +
        "--reader-paragraph-gap:${gap}em!important}" +
        "html body{font-size:${fontSize}px!important;" +
        "line-height:${height}!important;${readerWidthCss(width)}}"
}

/**
 * Adds body top padding only for a positive inset; 48 gives padding-top:48px, while 0 or a
 * negative value gives an empty string so the base padding stays in effect.
 */
private fun readerTopInsetCss(topInset: Int): String =
    if (topInset > 0) "html body{padding-top:${topInset}px!important}" else ""

/**
 * Builds the palette overrides: annotation colour variables on html, then, except for light TEAL,
 * colour rules scoped to html.moji-palette-<storageValue>, the class articleHtml puts on the html
 * element. Every declaration in those rules is !important, so they win over the base stylesheet
 * and over the unmarked html.moji-dark block that precedes them in the appended style.
 */
private fun readerPaletteCss(palette: MojiPalette, dark: Boolean): String {
    // Each branch yields eight colours in a fixed order that the index reads below rely on:
    // background, text, heading, link, quote, border, code background, quote border. TEAL uses one
    // list for both modes; the other palettes pick a list by dark.
    val colors = when (palette) {
        MojiPalette.TEAL -> listOf(
            "#1f2522", "#e6ebe7", "#f1f5f2", "#9fc7ad",
            "#b8c2bc", "#45504a", "#29312d", "#df856b"
        )
        MojiPalette.WARM -> if (dark) listOf(
            "#2b2523", "#f1e7dc", "#f1e7dc", "#d39a78",
            "#c1aea1", "#51413b", "#382824", "#e09a78"
        ) else listOf(
            "#ffffff", "#382f29", "#382f29", "#93614d",
            "#71645b", "#e2d5c8", "#f5f0e9", "#a85f48"
        )
        MojiPalette.MOON -> if (dark) listOf(
            "#252637", "#e8e8f5", "#e8e8f5", "#aab5eb",
            "#b1b3c8", "#464861", "#292c47", "#d090aa"
        ) else listOf(
            "#ffffff", "#303343", "#303343", "#68749d",
            "#696b7c", "#dcdce8", "#f2f2f7", "#a4647f"
        )
        MojiPalette.SEAL -> if (dark) listOf(
            "#29191a", "#f6eae5", "#f6eae5", "#ee8067",
            "#d1b7b0", "#5b3939", "#351f20", "#d2ac66"
        ) else listOf(
            "#fff9f6", "#392625", "#392625", "#a13226",
            "#735a55", "#dfcbc7", "#fcece8", "#9a7038"
        )
    }
    // Positions 0 to 7 must stay in the order listed in every branch; inserting or moving an entry
    // shifts every role after it.
    val background = colors[0]
    val text = colors[1]
    val heading = colors[2]
    val link = colors[3]
    val quote = colors[4]
    val border = colors[5]
    val codeBackground = colors[6]
    val quoteBorder = colors[7]
    // Light TEAL gets its own fixed annotation line colour; every other case reuses the palette's
    // link colour, so dark TEAL, for example, takes #9fc7ad from index 3.
    val annotationLineColor = if (palette == MojiPalette.TEAL && !dark) {
        "#2f6f5e"
    } else {
        link
    }
    // The line-colour variable feeds the dashed underline of note-only annotations in the appended
    // style, which falls back to its own colour when the variable is unset.
    val annotationColors = "html{" +
        "--moji-annotation-line-color:$annotationLineColor!important;" +
        "--moji-annotation-icon-color:$annotationLineColor!important}"
    // Light TEAL stops after the variables, so its page colours come from the base stylesheet
    // rather than from palette rules.
    if (palette == MojiPalette.TEAL && !dark) {
        return annotationColors
    }
    // Prefixing every selector with the html class keeps these rules inert unless the page was
    // built with this palette, and gives them more specificity than plain element rules.
    val selector = "html.moji-palette-${palette.storageValue}"
    return annotationColors + """
    $selector body{background:$background!important;color:$text!important}
    $selector h1,$selector h2,$selector h3,$selector h4,$selector h5,$selector h6{color:$heading!important}
    $selector a{color:$link!important}
    $selector h2,$selector hr,$selector td,$selector th,$selector details{border-color:$border!important}
    $selector blockquote,$selector figcaption{color:$quote!important}
    $selector blockquote{border-left-color:$quoteBorder!important}
    $selector pre,$selector code{background:$codeBackground!important;border-color:$border!important}
    $selector th{background:$codeBackground!important}
    """.trimIndent()
}

/**
 * Returns the value as a double-quoted JSON string literal with quotes, backslashes and control
 * characters escaped, e.g. a"b becomes "a\"b", so it can be placed into generated JavaScript as a
 * string expression.
 */
internal fun jsString(value: String): String = JSONObject.quote(value)

/**
 * Builds the HTML of a quote card for a highlight or annotation taken from item. The card carries
 * its data both as data-* attributes and as visible text: the click script in articleHtml reads
 * data-clip-id, and prepareClipReferences reads the title from the head's strong element. Text and
 * attribute values go through jsoup, which escapes them when the element is serialized.
 */
fun buildClipReferenceHtml(
    item: ContentItem,
    quote: String,
    note: String?,
    color: String,
    annotationId: String?
): String {
    // A null or blank note makes the card a highlight and any other note makes it an annotation;
    // the same test later decides whether data-comment and the comment paragraph are added.
    val kind = if (note.isNullOrBlank()) "highlight" else "annotation"
    val card = Element("aside").addClass("clip-reference")
    // The kind is written twice, under data-moji-reference and data-kind.
    card.attr("data-moji-reference", kind)
    card.attr("data-clip-id", item.id)
    card.attr("data-kind", kind)
    card.attr("data-title", item.title)
    // A null source or url still produces the attribute, just with an empty value.
    card.attr("data-source", item.source ?: "")
    card.attr("data-url", item.url ?: "")
    card.attr("data-text", quote)
    card.attr("data-color", color)
    // The annotation id is written only when it is non-blank, so a card can lack
    // data-annotation-id entirely.
    annotationId?.takeIf { it.isNotBlank() }?.let { card.attr("data-annotation-id", it) }
    note?.takeIf { it.isNotBlank() }?.let { card.attr("data-comment", it) }

    val head = card.appendElement("div").addClass("clip-reference-head")
    // The visible label depends only on kind: one fixed label for annotations, another for
    // highlights.
    head.appendElement("span")
        .addClass("clip-reference-kind")
        .text(if (kind == "annotation") "原文批注" else "原文高亮")
    // The title in this strong element is what prepareClipReferences trims and looks up when a
    // card has no data-clip-id.
    head.appendElement("strong").text(item.title)
    head.appendElement("span")
        .addClass("clip-reference-source")
        .text(item.source ?: "")

    // The quote is set as text, so any markup in it is shown literally instead of being parsed.
    card.appendElement("blockquote").addClass("clip-reference-quote").text(quote)
    if (!note.isNullOrBlank()) {
        card.appendElement("p")
            .addClass("clip-reference-comment")
            .text(note)
    }
    // outerHtml includes the aside itself, so the caller gets the whole card.
    return card.outerHtml()
}

/**
 * Returns the theme font file only when the path is a regular file that can be read and has a
 * length above zero; a missing, unreadable or empty file gives null.
 */
fun huaweiThemeFontFile(): File? =
    File(HUAWEI_THEME_FONT_PATH).takeIf { it.isFile && it.canRead() && it.length() > 0 }

/**
 * Builds a version string from the file's size and modification time; a length of 2048 and
 * lastModified of 5000 give 2048-5000. articleHtml appends it as ?v= to the font URL, so the URL
 * text changes whenever either value changes. Null when no usable file exists.
 */
fun huaweiThemeFontVersion(): String? = huaweiThemeFontFile()?.let { "${it.length()}-${it.lastModified()}" }

/**
 * Returns the author and publish-date line for CLIP items, or an empty string when neither value
 * is usable. Labels and values are separate spans so the stylesheet can keep labels from shrinking
 * while values wrap.
 */
private fun readerBylineHtml(item: ContentItem): String {
    // Items of any other kind never get a byline.
    if (item.kind != ContentKind.CLIP) return ""
    val author = item.author?.trim().orEmpty()
    // A publish time of zero or below counts as absent, the same as null.
    val publishedAt = item.publishedAt?.takeIf { it > 0 }
    if (author.isEmpty() && publishedAt == null) return ""

    // Any failure while parsing the url counts as no match. An empty url parses to a URI without a
    // host, which becomes an empty string.
    val isWechatArticle = runCatching {
        // The host is lowercased with the root locale before comparing, and both the exact host
        // and any subdomain of it match.
        val host = URI(item.url ?: "").host?.lowercase(Locale.ROOT) ?: ""
        host == "mp.weixin.qq.com" || host.endsWith(".mp.weixin.qq.com")
    }.getOrElse { false }
    // A throwaway body fragment gives the div an owner document to be built under; only the div's
    // outer HTML is returned.
    val byline = org.jsoup.Jsoup.parseBodyFragment("").body()
        .appendElement("div")
        .addClass("clip-byline")
        .attr("aria-label", "作者和发布日期")

    if (author.isNotEmpty()) {
        // This local item shadows the function parameter inside the block.
        val item = byline.appendElement("span").addClass("clip-byline-item")
        // The author label switches when the url passed the host check above; the value span holds
        // the trimmed author.
        item.appendElement("span")
            .addClass("clip-byline-label")
            .text(if (isWechatArticle) "公众号：" else "作者：")
        item.appendElement("span").addClass("clip-byline-value").text(author)
    }

    if (publishedAt != null) {
        // The datetime attribute receives Instant.toString, an ISO-8601 UTC timestamp, while the
        // visible text is the calendar day in the device's default zone, so the two can name
        // different days near midnight.
        val timestamp = Instant.ofEpochMilli(publishedAt)
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault())
        val item = byline.appendElement("span").addClass("clip-byline-item")
        item.appendElement("span").addClass("clip-byline-label").text("发布日期：")
        item.appendElement("time")
            .attr("datetime", timestamp.toString())
            .text(formatter.format(timestamp))
    }

    // The label and value spans keep their order: author first, then date.
    return byline.outerHtml()
}

/**
 * Produces the complete reader page for one item; allowSelection decides whether the selection and
 * annotation script is included. Once a touch has ended, that script reports a settled selection
 * (180 ms debounce, up to 12 retries 80 ms apart, then a 300 ms settle) to
 * window.MojiAnnotation.onSelection with the trimmed quote, its character offset in the body text
 * and the union of its line rectangles. It stores the range as child-index paths from body so
 * MojiApplyAnnotation can mark exactly that range. Otherwise it matches the quote at the offset,
 * then verbatim anywhere, then from each occurrence of its first character, letting quote
 * whitespace match any whitespace run.
 */
fun articleHtml(
    item: ContentItem,
    query: String = "",
    huaweiThemeFontVersion: String? = null,
    legacyClipIdsByTitle: Map<String, String> = emptyMap(),
    darkTheme: Boolean = false,
    palette: MojiPalette = MojiPalette.TEAL,
    allowSelection: Boolean = false,
    readerFontSize: Float = 17f,
    readerLineHeight: Float = 1.75f,
    readerParagraphSpacing: Float = 0.75f,
    readerWidth: Int = 820,
    readerFontFamily: ReaderFontFamily = ReaderFontFamily.SYSTEM,
    readerFontFile: File? = null,
    topContentInset: Int = 0
): String {
    // The moji-dark class is what the dark block in the appended style keys on; that block is
    // emitted only when darkTheme is true, while the base stylesheet's prefers-color-scheme
    // queries follow the system setting regardless of this flag.
    val colorScheme = if (darkTheme) "moji-dark" else "moji-light"
    // Matches the html.moji-palette-<storageValue> selector that readerPaletteCss generates for
    // the same palette.
    val paletteClass = "moji-palette-${palette.storageValue}"
    // With a version, the page declares the theme font as MojiOemThemeFont, which the base body
    // rule lists first; without one, nothing is declared and text falls back to sans-serif unless
    // the appended font rules set something else. font-display:block keeps text hidden until the
    // font is ready rather than drawing it in a fallback face first.
    val fontFaceCss = if (huaweiThemeFontVersion != null) {
        "@font-face{font-family:'MojiOemThemeFont';" +
            "src:url('$HUAWEI_THEME_FONT_URL?v=$huaweiThemeFontVersion') format('truetype');" +
            "font-style:normal;font-weight:400;font-display:block}"
    } else {
        ""
    }
    // Built from the item's fields only, and placed ahead of the content in the body.
    val bylineHtml = readerBylineHtml(item)
    // The sanitizer receives the raw content, the url or an empty string, and a flag that is true
    // only for NOTE items.
    val contentHtml = ContentHtmlSanitizer.sanitize(item.contentHtml, item.url ?: "", item.kind == ContentKind.NOTE)
    // Read-only highlights for item.annotations are rendered into the sanitized content before
    // clip references and search hits are handled.
    val renderedHtml = renderReadOnlyHighlights(contentHtml, item.annotations)
    // Legacy references are resolved first and search hits are marked last, so the search pass
    // sees the final text nodes; text whose direct parent is a mark element is not split again.
    // When searchTerms finds no terms, the HTML passes through unchanged.
    val bodyContent = highlightArticleHtml(
        prepareClipReferences(renderedHtml, legacyClipIdsByTitle),
        query
    )
    // SVG playback, clip reference navigation and image opening are always active.
    val readerScripts = """<script>
(function () {
  if (window.MojiArticleSvgRuntime && window.MojiArticleSvgRuntime.dispose) {
    window.MojiArticleSvgRuntime.dispose();
  }
  var animationSelector = 'animate, animateTransform, set';
  var maxAutoplayAnimations = 64;
  var maxConcurrentAutoplay = 1;
  var reducedMotion = false;
  try {
    reducedMotion = !!(window.matchMedia && window.matchMedia('(prefers-reduced-motion: reduce)').matches);
  } catch (error) {}
  var candidates = [];
  var svgs = document.querySelectorAll('svg');
  for (var i = 0; i < svgs.length; i++) {
    var svg = svgs[i];
    if (svg.parentElement && svg.parentElement.closest && svg.parentElement.closest('svg')) continue;
    if (!svg.querySelector(animationSelector)) continue;
    candidates.push(svg);
  }
  if (!candidates.length) return;
  var totalAnimations = 0;
  for (var t = 0; t < candidates.length; t++) {
    totalAnimations += candidates[t].querySelectorAll(animationSelector).length;
  }
  var forceManual = reducedMotion || totalAnimations > maxAutoplayAnimations;

  function callSvg(svg, method, value) {
    if (!svg || typeof svg[method] !== 'function') return false;
    try {
      if (method === 'setCurrentTime') svg.setCurrentTime(Number(value) || 0);
      else svg[method]();
      return true;
    } catch (error) {
      return false;
    }
  }

  function collectAnimations(svg) {
    var nodes = svg.querySelectorAll(animationSelector);
    var result = [];
    for (var n = 0; n < nodes.length; n++) {
      result.push({ node: nodes[n], parent: nodes[n].parentNode, next: nodes[n].nextSibling });
    }
    return result;
  }

  function ensureFrame(svg) {
    if (svg.parentElement && svg.parentElement.classList.contains('moji-article-svg-frame')) {
      return svg.parentElement;
    }
    var frame = document.createElement('div');
    frame.className = 'moji-article-svg-frame';
    frame.style.position = 'relative';
    frame.style.display = 'block';
    frame.style.width = 'fit-content';
    frame.style.maxWidth = '100%';
    frame.style.margin = '1.6em auto';
    if (svg.parentNode) svg.parentNode.insertBefore(frame, svg);
    frame.appendChild(svg);
    return frame;
  }

  var states = [];
  var statesBySvg = [];
  for (var c = 0; c < candidates.length; c++) {
    var candidate = candidates[c];
    candidate.classList.add('moji-article-svg');
    candidate.style.display = 'block';
    candidate.style.width = '100%';
    candidate.style.maxWidth = '100%';
    candidate.style.height = 'auto';
    var manual = forceManual;
    var state = {
      svg: candidate,
      frame: ensureFrame(candidate),
      manual: manual,
      userPlaying: false,
      visible: false,
      playing: false,
      ratio: 0,
      top: 0,
      toggle: null,
      animations: collectAnimations(candidate),
      attached: true
    };
    callSvg(candidate, 'setCurrentTime', 0);
    callSvg(candidate, 'pauseAnimations');
    freeze(state);
    states.push(state);
    statesBySvg.push({ svg: candidate, state: state });
  }

  function stateFor(svg) {
    for (var s = 0; s < statesBySvg.length; s++) {
      if (statesBySvg[s].svg === svg) return statesBySvg[s].state;
    }
    return null;
  }

  function freeze(state) {
    callSvg(state.svg, 'pauseAnimations');
    if (!state.attached) return;
    for (var a = 0; a < state.animations.length; a++) {
      var animation = state.animations[a];
      if (animation.node.parentNode) animation.node.parentNode.removeChild(animation.node);
    }
    state.attached = false;
  }

  function start(state) {
    if (!state.attached) {
      for (var a = 0; a < state.animations.length; a++) {
        var animation = state.animations[a];
        var anchor = animation.next && animation.next.parentNode === animation.parent ? animation.next : null;
        animation.parent.insertBefore(animation.node, anchor);
      }
      state.attached = state.animations.length > 0;
      callSvg(state.svg, 'setCurrentTime', 0);
    }
    return callSvg(state.svg, 'unpauseAnimations');
  }

  function syncToggle(state) {
    if (!state.toggle) return;
    state.toggle.setAttribute('aria-pressed', state.userPlaying ? 'true' : 'false');
    state.toggle.setAttribute('aria-label', state.userPlaying ? '暂停此处的动态图' : '播放此处的动态图');
    state.toggle.textContent = state.userPlaying ? '暂停动态图' : '播放动态图';
  }

  function addToggle(state) {
    var button = document.createElement('button');
    button.type = 'button';
    button.className = 'moji-article-svg-toggle';
    button.addEventListener('click', function (event) {
      event.preventDefault();
      event.stopPropagation();
      state.userPlaying = !state.userPlaying;
      if (!state.userPlaying) freeze(state);
      syncToggle(state);
      scheduleRefresh();
    });
    state.toggle = button;
    state.frame.appendChild(button);
    syncToggle(state);
  }

  for (var m = 0; m < states.length; m++) {
    if (states[m].manual) addToggle(states[m]);
  }

  var refreshHandle = null;
  function scheduleRefresh() {
    if (refreshHandle !== null) return;
    if (window.requestAnimationFrame) {
      refreshHandle = window.requestAnimationFrame(refreshPlayback);
    } else {
      refreshHandle = window.setTimeout(refreshPlayback, 16);
    }
  }

  function refreshPlayback() {
    refreshHandle = null;
    if (document.hidden) {
      for (var h = 0; h < states.length; h++) {
        freeze(states[h]);
        states[h].playing = false;
      }
      return;
    }
    var eligible = [];
    for (var e = 0; e < states.length; e++) {
      var candidate = states[e];
      if (!candidate.manual && candidate.visible) eligible.push(candidate);
    }
    eligible.sort(function (left, right) {
      return right.ratio - left.ratio || left.top - right.top;
    });
    var active = eligible.slice(0, maxConcurrentAutoplay);
    for (var p = 0; p < states.length; p++) {
      var state = states[p];
      var shouldPlay = state.visible && (state.manual ? state.userPlaying : active.indexOf(state) >= 0);
      if (shouldPlay) {
        if (!state.playing) state.playing = start(state);
      } else {
        freeze(state);
        state.playing = false;
      }
    }
  }

  var observer = null;
  if (typeof window.IntersectionObserver === 'function') {
    observer = new IntersectionObserver(function (entries) {
      for (var e = 0; e < entries.length; e++) {
        var state = stateFor(entries[e].target);
        if (!state) continue;
        state.visible = entries[e].isIntersecting;
        state.ratio = entries[e].intersectionRatio;
        state.top = entries[e].boundingClientRect ? entries[e].boundingClientRect.top : 0;
      }
      scheduleRefresh();
    }, { rootMargin: '180px 0px', threshold: [0, 0.01, 0.25, 0.5] });
    for (var o = 0; o < states.length; o++) observer.observe(states[o].svg);
  }

  function onVisibilityChange() { scheduleRefresh(); }
  document.addEventListener('visibilitychange', onVisibilityChange);

  window.MojiArticleSvgRuntime = {
    refresh: scheduleRefresh,
    dispose: function () {
      if (observer) observer.disconnect();
      document.removeEventListener('visibilitychange', onVisibilityChange);
      if (refreshHandle !== null) {
        if (window.cancelAnimationFrame) window.cancelAnimationFrame(refreshHandle);
        else window.clearTimeout(refreshHandle);
        refreshHandle = null;
      }
      for (var d = 0; d < states.length; d++) {
        if (!states[d].attached) start(states[d]);
        callSvg(states[d].svg, 'pauseAnimations');
        states[d].playing = false;
        if (states[d].toggle && states[d].toggle.parentNode) states[d].toggle.parentNode.removeChild(states[d].toggle);
        states[d].toggle = null;
      }
    }
  };
})();
</script>
<script>
document.addEventListener('click',function(event){
  var target=event.target;
  if(!target||!target.closest)return;
  var card=target.closest('aside.clip-reference[data-clip-id]');
  if(!card)return;
  event.preventDefault();
  window.location.href='$MOJI_REFERENCE_SCHEME://clip/'+encodeURIComponent(card.getAttribute('data-clip-id'));
});
</script>

<script>
(function(){
  if (window.__mojiImageOpenBound) return;
  window.__mojiImageOpenBound = true;
  document.addEventListener('click', function(event){
    var target = event.target;
    if (!target || !target.closest) return;
    var image = target.closest('img');
    if (!image) return;
    var selection = window.getSelection();
    if (selection && !selection.isCollapsed && String(selection).trim()) return;
    var src = image.currentSrc || image.src || '';
    if (!src || !window.MojiImage) return;
    event.preventDefault();
    event.stopPropagation();
    var root = image.closest('.article-body') || document.body;
    var images = root.querySelectorAll('img');
    var items = [];
    var selected = 0;
    for (var i = 0; i < images.length; i++) {
      var item = images[i];
      var itemSrc = item.currentSrc || item.src || '';
      if (!itemSrc) continue;
      if (item === image) selected = items.length;
      items.push({
        src: itemSrc,
        alt: item.getAttribute('alt') || '',
        title: item.getAttribute('title') || '',
        width: item.naturalWidth || 0,
        height: item.naturalHeight || 0
      });
    }
    if (window.MojiImage.onImagesOpen) {
      window.MojiImage.onImagesOpen(JSON.stringify(items), selected);
    } else if (window.MojiImage.onImageOpen) {
      window.MojiImage.onImageOpen(
        src,
        image.getAttribute('alt') || '',
        image.getAttribute('title') || '',
        image.naturalWidth || 0,
        image.naturalHeight || 0
      );
    }
  }, true);
})();
</script>
"""
    // Selection and annotation bridge, only present when selection is allowed.
    val annotationScript = if (allowSelection) {
        """
<script>
(function(){
  var body = document.body;
  if (!body) return;
  var timer = null;
  var settleTimer = null;
  var previewFrame = null;
  var keepPreview = false;
  var pointerReleased = false;
  var lastPointerX = -1;
  var lastPointerY = -1;
  var pendingQuote = "";
  var pendingPosition = 0;
  var pendingLeft = 0;
  var pendingTop = 0;
  var pendingWidth = 0;
  var pendingHeight = 0;
  var pendingSelection = null;

  function updatePointer(event, changedTouches) {
    var touches = changedTouches ? event.changedTouches : event.touches;
    var touch = touches && touches.length ? touches[0] : null;
    if (!touch) return;
    lastPointerX = touch.clientX;
    lastPointerY = touch.clientY;
  }

  function nodePath(node) {
    var path = [];
    while (node && node !== body) {
      var parent = node.parentNode;
      if (!parent) return null;
      path.unshift(Array.prototype.indexOf.call(parent.childNodes, node));
      node = parent;
    }
    return node === body ? path : null;
  }

  function nodeFromPath(path) {
    var node = body;
    for (var index = 0; index < path.length; index++) {
      if (!node || !node.childNodes || !node.childNodes[path[index]]) return null;
      node = node.childNodes[path[index]];
    }
    return node;
  }

  function captureRange(range) {
    var startPath = nodePath(range.startContainer);
    var endPath = nodePath(range.endContainer);
    if (!startPath || !endPath) return null;
    return {
      startPath: startPath,
      startOffset: range.startOffset,
      endPath: endPath,
      endOffset: range.endOffset
    };
  }

  function restoreRange(selection) {
    if (!selection) return null;
    var start = nodeFromPath(selection.startPath);
    var end = nodeFromPath(selection.endPath);
    if (!start || !end || !body.contains(start) || !body.contains(end)) return null;
    try {
      var range = document.createRange();
      range.setStart(start, selection.startOffset);
      range.setEnd(end, selection.endOffset);
      return range.collapsed ? null : range;
    } catch (error) {
      return null;
    }
  }

  function currentRects(limit) {
    var selection = window.getSelection();
    if (!selection || selection.rangeCount === 0 || selection.isCollapsed) return [];
    var range = selection.getRangeAt(0);
    if (!body.contains(range.commonAncestorContainer)) return [];
    var source = range.getClientRects();
    var result = [];
    var maxRects = limit || 8;
    for (var index = 0; index < source.length && result.length < maxRects; index++) {
      var rect = source[index];
      if (!rect || rect.width <= 0 || rect.height <= 0) continue;
      result.push({
        left: Math.max(0, rect.left),
        top: Math.max(0, rect.top),
        width: Math.max(1, rect.width),
        height: Math.max(1, rect.height)
      });
    }
    return result;
  }

  function unionRects(rects) {
    if (!rects.length) return null;
    var left = rects[0].left;
    var top = rects[0].top;
    var right = left + rects[0].width;
    var bottom = top + rects[0].height;
    for (var index = 1; index < rects.length; index++) {
      var rect = rects[index];
      left = Math.min(left, rect.left);
      top = Math.min(top, rect.top);
      right = Math.max(right, rect.left + rect.width);
      bottom = Math.max(bottom, rect.top + rect.height);
    }
    return {
      left: left,
      top: top,
      width: Math.max(1, right - left),
      height: Math.max(1, bottom - top)
    };
  }

  function emitPreview(force) {
    if ((keepPreview && !force) || !window.MojiAnnotation || !window.MojiAnnotation.onSelectionPreview) return;
    window.MojiAnnotation.onSelectionPreview(JSON.stringify(currentRects()), lastPointerX, lastPointerY);
  }

  function schedulePreview() {
    if (previewFrame !== null) return;
    previewFrame = window.requestAnimationFrame(function(){
      previewFrame = null;
      emitPreview();
    });
  }

  function clearPreview() {
    if (previewFrame !== null) {
      window.cancelAnimationFrame(previewFrame);
      previewFrame = null;
    }
    if (window.MojiAnnotation && window.MojiAnnotation.onSelectionPreview) {
      window.MojiAnnotation.onSelectionPreview('[]', -1, -1);
    }
  }

  function emitNow(attempt) {
    if (!pointerReleased) return;
    attempt = attempt || 0;
    var selection = window.getSelection();
    var ready = selection && selection.rangeCount > 0 && !selection.isCollapsed && body.contains(selection.anchorNode);
    if (!ready) {
      if (attempt < 12) setTimeout(function(){ emitNow(attempt + 1); }, 80);
      return;
    }
    var range = selection.getRangeAt(0).cloneRange();
    pendingSelection = captureRange(range);
    var quote = selection.toString().trim();
    if (!quote) {
      if (attempt < 12) setTimeout(function(){ emitNow(attempt + 1); }, 80);
      return;
    }
    var before = document.createRange();
    before.selectNodeContents(body);
    before.setEnd(range.startContainer, range.startOffset);
    var position = before.toString().length;
    // Use the same line rectangles as the visible selection preview. On
    // multi-line Android selections the aggregate range rect can briefly
    // report a stale horizontal origin during the first frame.
    var bounds = unionRects(currentRects(64));
    if (!bounds) {
      var rect = range.getBoundingClientRect();
      bounds = {
        left: Math.max(0, rect.left),
        top: Math.max(0, rect.top),
        width: Math.max(1, rect.width),
        height: Math.max(1, rect.height)
      };
    }
    var left = Math.max(0, bounds.left);
    var top = Math.max(0, bounds.top);
    var width = Math.max(1, bounds.width);
    var height = Math.max(1, bounds.height);
    if (quote === pendingQuote && position === pendingPosition &&
        Math.abs(left - pendingLeft) < 1 && Math.abs(top - pendingTop) < 1 &&
        Math.abs(width - pendingWidth) < 1 && Math.abs(height - pendingHeight) < 1) return;
    pendingQuote = quote;
    pendingPosition = position;
    pendingLeft = left;
    pendingTop = top;
    pendingWidth = width;
    pendingHeight = height;
    if (settleTimer) clearTimeout(settleTimer);
    settleTimer = setTimeout(function(){
      settleTimer = null;
      if (!pendingQuote) return;
      keepPreview = true;
      emitPreview(true);
      if (window.MojiAnnotation && window.MojiAnnotation.onSelection) {
        window.MojiAnnotation.onSelection(
          pendingQuote, pendingPosition, pendingLeft, pendingTop, pendingWidth, pendingHeight
        );
      }
      pendingQuote = "";
      pendingPosition = 0;
    }, pointerReleased ? 300 : 900);
  }

  function emit() {
    if (keepPreview) return;
    schedulePreview();
    if (!pointerReleased) return;
    if (timer) clearTimeout(timer);
    if (settleTimer) {
      clearTimeout(settleTimer);
      settleTimer = null;
    }
    timer = setTimeout(function(){ emitNow(0); }, 180);
  }

  function annotationColorClass(value) {
    var color = String(value || "").toLowerCase();
    if (color === "#c8e6d4") return "annotation-green";
    if (color === "#a8c8f5") return "annotation-blue";
    if (color === "#efc3cf") return "annotation-rose";
    if (color === "#d6c6ed") return "annotation-violet";
    if (color === "#f2c6a0") return "annotation-orange";
    return "annotation-yellow";
  }

  function hasAnnotationColor(value) {
    var color = String(value || "").toLowerCase();
    return color.length > 0 && color !== "none";
  }

  function annotationMarks(annotationId) {
    var all = document.querySelectorAll(".moji-annotation-highlight[data-annotation-id]");
    var result = [];
    for (var index = 0; index < all.length; index++) {
      if (all[index].getAttribute("data-annotation-id") === annotationId) result.push(all[index]);
    }
    return result;
  }

  function unwrapAnnotation(annotationId) {
    removeAnnotationBadges(annotationId);
    var marks = annotationMarks(annotationId);
    var parents = [];
    for (var index = marks.length - 1; index >= 0; index--) {
      var mark = marks[index];
      var parent = mark.parentNode;
      if (!parent) continue;
      while (mark.firstChild) parent.insertBefore(mark.firstChild, mark);
      parent.removeChild(mark);
      parents.push(parent);
    }
    for (var parentIndex = 0; parentIndex < parents.length; parentIndex++) {
      if (parents[parentIndex].normalize) parents[parentIndex].normalize();
    }
    return marks.length > 0;
  }

  function removeAnnotationBadges(annotationId) {
    var badges = document.querySelectorAll(".moji-annotation-badge");
    for (var index = badges.length - 1; index >= 0; index--) {
      if (badges[index].getAttribute("data-annotation-badge-id") === annotationId) badges[index].remove();
    }
  }

  function ensureAnnotationBadge(annotationId) {
    var marks = annotationMarks(annotationId);
    var host = marks.length ? marks[marks.length - 1] : null;
    removeAnnotationBadges(annotationId);
    if (!host) return;
    var badge = document.createElement("span");
    badge.className = "moji-annotation-badge";
    badge.setAttribute("data-annotation-badge-id", annotationId);
    badge.setAttribute("title", "批注");
    badge.setAttribute("aria-hidden", "true");
    host.appendChild(badge);
  }

  function setAnnotationStyle(annotationId, color, hasNote) {
    var marks = annotationMarks(annotationId);
    var colorClasses = ["annotation-yellow", "annotation-green", "annotation-blue", "annotation-rose", "annotation-violet", "annotation-orange"];
    var hasHighlight = hasAnnotationColor(color);
    for (var index = 0; index < marks.length; index++) {
      for (var colorIndex = 0; colorIndex < colorClasses.length; colorIndex++) {
        marks[index].classList.remove(colorClasses[colorIndex]);
      }
      if (hasHighlight) {
        marks[index].classList.add(annotationColorClass(color));
        marks[index].style.setProperty("background-color", color, "important");
      } else {
        marks[index].style.removeProperty("background-color");
      }
      marks[index].classList.toggle("moji-annotation-noteonly", !!hasNote);
    }
    if (hasNote) ensureAnnotationBadge(annotationId);
    else removeAnnotationBadges(annotationId);
    return marks.length > 0;
  }

  function updateAnnotationColor(annotationId, color) {
    var marks = annotationMarks(annotationId);
    var hasNote = marks.length > 0 && marks[0].classList.contains("moji-annotation-noteonly");
    return setAnnotationStyle(annotationId, color, hasNote);
  }

  function flexibleMatchEnd(fullText, start, quoteText) {
    var textIndex = start;
    var quoteIndex = 0;
    while (quoteIndex < quoteText.length) {
      if (/\s/.test(quoteText[quoteIndex])) {
        while (quoteIndex < quoteText.length && /\s/.test(quoteText[quoteIndex])) quoteIndex++;
        while (textIndex < fullText.length && /\s/.test(fullText[textIndex])) textIndex++;
        continue;
      }
      if (textIndex >= fullText.length || fullText[textIndex] !== quoteText[quoteIndex]) return -1;
      textIndex++;
      quoteIndex++;
    }
    return textIndex;
  }

  function resolveTextRange(fullText, quoteText, position) {
    var start = Number(position);
    if (start >= 0 && start <= fullText.length) {
      var end = flexibleMatchEnd(fullText, start, quoteText);
      if (end >= start) return { start: start, end: end };
    }
    start = fullText.indexOf(quoteText);
    if (start >= 0) return { start: start, end: start + quoteText.length };
    var firstCharacter = quoteText.replace(/^\s+/, "").charAt(0);
    if (!firstCharacter) return null;
    start = fullText.indexOf(firstCharacter);
    while (start >= 0) {
      var candidateEnd = flexibleMatchEnd(fullText, start, quoteText);
      if (candidateEnd >= start) return { start: start, end: candidateEnd };
      start = fullText.indexOf(firstCharacter, start + 1);
    }
    return null;
  }

  function wrapAnnotation(annotationId, quote, position, color, hasNote) {
    if (annotationMarks(annotationId).length) return setAnnotationStyle(annotationId, color, hasNote);
    var quoteText = String(quote || "");
    if (!quoteText) return false;
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, {
      acceptNode: function(node) {
        var parent = node.parentElement;
        if (!parent || parent.closest('script,style,noscript')) return NodeFilter.FILTER_REJECT;
        return NodeFilter.FILTER_ACCEPT;
      }
    });
    var nodes = [];
    var fullText = "";
    var node;
    while ((node = walker.nextNode())) {
      nodes.push(node);
      fullText += node.nodeValue || "";
    }
    var resolved = resolveTextRange(fullText, quoteText, position);
    if (!resolved) return false;
    var start = resolved.start;
    var end = resolved.end;
    var cursor = 0;
    var spans = [];
    for (var index = 0; index < nodes.length; index++) {
      var text = nodes[index].nodeValue || "";
      var nodeEnd = cursor + text.length;
      if (nodeEnd > start && cursor < end) {
        spans.push({
          node: nodes[index],
          from: Math.max(0, start - cursor),
          to: Math.min(text.length, end - cursor)
        });
      }
      cursor = nodeEnd;
      if (cursor >= end) break;
    }
    for (var spanIndex = spans.length - 1; spanIndex >= 0; spanIndex--) {
      var span = spans[spanIndex];
      if (span.from >= span.to) continue;
      try {
        var range = document.createRange();
        range.setStart(span.node, span.from);
        range.setEnd(span.node, span.to);
        var mark = document.createElement("mark");
        mark.className = "moji-annotation-highlight " + (hasNote ? "moji-annotation-noteonly " : "") + (hasAnnotationColor(color) ? annotationColorClass(color) : "");
        mark.setAttribute("data-annotation-id", annotationId);
        if (hasAnnotationColor(color)) mark.style.setProperty("background-color", color, "important");
        range.surroundContents(mark);
      } catch (error) {
        return false;
      }
    }
    if (hasNote) ensureAnnotationBadge(annotationId);
    return true;
  }

  function wrapPendingSelection(annotationId, color, hasNote) {
    var pendingRange = restoreRange(pendingSelection);
    if (!pendingRange) return false;
    var startContainer = pendingRange.startContainer;
    var endContainer = pendingRange.endContainer;
    if (!body.contains(startContainer) || !body.contains(endContainer)) return false;
    var spans = [];
    var walker = document.createTreeWalker(body, NodeFilter.SHOW_TEXT, {
      acceptNode: function(node) {
        var parent = node.parentElement;
        if (!parent || parent.closest('script,style,noscript')) return NodeFilter.FILTER_REJECT;
        try {
          return pendingRange.intersectsNode(node) ? NodeFilter.FILTER_ACCEPT : NodeFilter.FILTER_REJECT;
        } catch (error) {
          return NodeFilter.FILTER_REJECT;
        }
      }
    });
    var node;
    while ((node = walker.nextNode())) {
      var from = node === startContainer ? pendingRange.startOffset : 0;
      var to = node === endContainer ? pendingRange.endOffset : (node.nodeValue || "").length;
      if (from < to) spans.push({ node: node, from: from, to: to });
    }
    if (!spans.length) return false;
    for (var index = spans.length - 1; index >= 0; index--) {
      var span = spans[index];
      try {
        var range = document.createRange();
        range.setStart(span.node, span.from);
        range.setEnd(span.node, span.to);
        var mark = document.createElement("mark");
        mark.className = "moji-annotation-highlight " + (hasNote ? "moji-annotation-noteonly " : "") + (hasAnnotationColor(color) ? annotationColorClass(color) : "");
        mark.setAttribute("data-annotation-id", annotationId);
        if (hasAnnotationColor(color)) mark.style.setProperty("background-color", color, "important");
        range.surroundContents(mark);
      } catch (error) {
        return false;
      }
    }
    if (hasNote) ensureAnnotationBadge(annotationId);
    pendingSelection = null;
    return true;
  }

  window.MojiApplyAnnotation = function(annotationId, quote, position, color, hasNote) {
    if (wrapPendingSelection(annotationId, color, !!hasNote)) return true;
    return wrapAnnotation(annotationId, quote, position, color, !!hasNote);
  };

  window.MojiUpdateAnnotationColor = function(annotationId, color) {
    return updateAnnotationColor(annotationId, color);
  };

  window.MojiRemoveAnnotation = function(annotationId) {
    return unwrapAnnotation(annotationId);
  };

  window.MojiScrollToAnnotation = function(annotationId, quote, position) {
    var target = null;
    var marks = document.querySelectorAll(".moji-annotation-highlight[data-annotation-id]");
    for (var index = 0; index < marks.length; index++) {
      if (marks[index].getAttribute("data-annotation-id") === annotationId) {
        target = marks[index];
        break;
      }
    }
    if (target) {
      target.scrollIntoView({ block: "center", behavior: "smooth" });
      return true;
    }

    var quoteText = String(quote || "");
    if (!quoteText) return false;
    var walker = document.createTreeWalker(body, NodeFilter.SHOW_TEXT, {
      acceptNode: function(node) {
        var parent = node.parentElement;
        if (!parent || parent.closest("script,style,noscript")) return NodeFilter.FILTER_REJECT;
        return NodeFilter.FILTER_ACCEPT;
      }
    });
    var nodes = [];
    var fullText = "";
    var node;
    while ((node = walker.nextNode())) {
      nodes.push(node);
      fullText += node.nodeValue || "";
    }
    var resolved = resolveTextRange(fullText, quoteText, position);
    if (!resolved) return false;
    var startNode = null;
    var endNode = null;
    var startOffset = 0;
    var endOffset = 0;
    var cursor = 0;
    for (var nodeIndex = 0; nodeIndex < nodes.length; nodeIndex++) {
      var text = nodes[nodeIndex].nodeValue || "";
      var nodeEnd = cursor + text.length;
      if (!startNode && resolved.start >= cursor && resolved.start <= nodeEnd) {
        startNode = nodes[nodeIndex];
        startOffset = resolved.start - cursor;
      }
      if (!endNode && resolved.end >= cursor && resolved.end <= nodeEnd) {
        endNode = nodes[nodeIndex];
        endOffset = resolved.end - cursor;
        break;
      }
      cursor = nodeEnd;
    }
    if (!startNode || !endNode) return false;
    try {
      var range = document.createRange();
      range.setStart(startNode, startOffset);
      range.setEnd(endNode, endOffset);
      var rect = range.getBoundingClientRect();
      var top = window.scrollY + rect.top - (window.innerHeight * 0.38);
      window.scrollTo({ top: Math.max(0, top), behavior: "smooth" });
      return true;
    } catch (error) {
      return false;
    }
  };

  window.MojiEmitSelection = function(){
    if (!pointerReleased) return;
    emitNow(0);
  };

  window.MojiPointerUp = function(){
    if (keepPreview) return;
    pointerReleased = true;
    emitNow(0);
  };

  window.MojiLockAnnotation = function(){
    keepPreview = true;
    pendingQuote = "";
    if (timer) clearTimeout(timer);
    if (settleTimer) clearTimeout(settleTimer);
    var selection = window.getSelection();
    if (selection) selection.removeAllRanges();
  };

  window.MojiClearSelection = function(){
    keepPreview = false;
    pointerReleased = false;
    pendingQuote = "";
    if (timer) clearTimeout(timer);
    if (settleTimer) clearTimeout(settleTimer);
    var selection = window.getSelection();
    if (selection) selection.removeAllRanges();
    clearPreview();
  };

  document.addEventListener('selectionchange', emit);
  document.addEventListener('touchstart', function(event){
    updatePointer(event, false);
    pendingSelection = null;
    keepPreview = false;
    pointerReleased = false;
    pendingQuote = "";
    if (timer) clearTimeout(timer);
    if (settleTimer) {
      clearTimeout(settleTimer);
      settleTimer = null;
    }
    emitPreview();
  }, {passive:true,capture:true});
  document.addEventListener('touchmove', function(event){
    updatePointer(event, false);
    schedulePreview();
  }, {passive:true,capture:true});
  document.addEventListener('touchend', function(event){
    updatePointer(event, true);
    pointerReleased = true;
    emitPreview();
    emit();
  }, {passive:true,capture:true});
  document.addEventListener('touchcancel', function(){
    pointerReleased = false;
  }, {passive:true,capture:true});
  document.addEventListener('click', function(event){
    var target = event.target;
    if (!target || !target.closest) return;
    var badge = target.closest('.moji-annotation-badge[data-annotation-badge-id]');
    var mark = target.closest('mark.moji-annotation-highlight[data-annotation-id],span.moji-annotation-highlight[data-annotation-id]');
    var annotationId = badge ? badge.getAttribute('data-annotation-badge-id') : (mark ? mark.getAttribute('data-annotation-id') : null);
    if (!annotationId) return;
    var allMarks = document.querySelectorAll('.moji-annotation-highlight[data-annotation-id]');
    var rects = [];
    for (var index = 0; index < allMarks.length && rects.length < 8; index++) {
      var item = allMarks[index];
      if (item.getAttribute('data-annotation-id') !== annotationId) continue;
      var rect = item.getBoundingClientRect();
      if (rect.width <= 0 || rect.height <= 0) continue;
      rects.push({
        left: Math.max(0, rect.left),
        top: Math.max(0, rect.top),
        width: Math.max(1, rect.width),
        height: Math.max(1, rect.height)
      });
    }
    if (!rects.length) return;
    event.preventDefault();
    window.MojiLockAnnotation();
    if (window.MojiAnnotation && window.MojiAnnotation.onAnnotationClick) {
      window.MojiAnnotation.onAnnotationClick(annotationId, JSON.stringify(rects));
    }
  }, {passive:false,capture:true});
  body.addEventListener('contextmenu', function(event){
    event.preventDefault();
    keepPreview = false;
    emit();
  }, {passive:false,capture:true});
})();
</script>
"""
    } else {
        ""
    }
    // Assembles the base document: scheme and palette classes on html, the base stylesheet, then
    // byline, content and scripts in the body. The SVG script disposes any earlier
    // window.MojiArticleSvgRuntime, then takes top-level SVGs containing animate, animateTransform
    // or set; each is framed, reset to time 0, paused and stripped of its animation elements until
    // played. An IntersectionObserver with a 180px margin tracks visibility, and at most one
    // visible automatic SVG plays: the largest visible ratio, nearer the top on ties. Reduced
    // motion or over 64 animations in total gives every SVG a play toggle instead.
    val html = """
    <!doctype html><html class="$colorScheme $paletteClass"><head><meta name="viewport" content="width=device-width,initial-scale=1">
    <style>
      $fontFaceCss:root{--reader-line-height:1.75;--reader-paragraph-gap:0.75em;color-scheme:light dark}body{margin:0;padding:6px clamp(20px,5vw,32px) 40px;font-family:'MojiOemThemeFont',sans-serif;font-size:17px;color:#27332f;line-height:var(--reader-line-height);text-align:justify;background:#ffffff;overflow-wrap:anywhere}h1,h2,h3,h4,h5,h6{font-family:inherit;color:#27332f;line-height:1.45}h1{font-size:26px;font-weight:700;line-height:1.35;margin:0 0 .65em}h2{font-size:22px;font-weight:700;margin:1.8em 0 .65em}h3{font-size:19px;font-weight:600;margin:1.5em 0 .55em}h4{font-size:18px;margin:1.35em 0 .5em}h5,h6{font-size:17px;margin:1.2em 0 .45em}p{margin:0 0 var(--reader-paragraph-gap);line-height:var(--reader-line-height)}ul,ol,dl{margin:0 0 1.35em;padding-left:1.45em}li{line-height:var(--reader-line-height)}li+li{margin-top:.35em}dt{font-weight:700}dd{margin:0 0 .55em}a{color:#315b4e;text-decoration:underline;text-underline-offset:2px}img{display:block;max-width:100%;height:auto;margin:20px auto;border:1px solid #e2e5e1;border-radius:8px;box-shadow:0 1px 2px rgba(32,43,37,.06)}figure{margin:1.5em 0}figure img{margin:0 auto}figcaption{margin-top:.55em;color:#66716d;font-size:.9em;text-align:center}blockquote{margin:1.7em 0;padding:.55em 0 .55em 1.2em;border-left:3px solid #c66a50;color:#5d6864}pre{margin:1.35em 0;padding:14px;overflow:auto;border:1px solid #d9ded9;border-radius:6px;background:#f3f5f1;font-family:monospace;font-size:.88em;line-height:1.65}code{font-family:monospace;font-size:.9em;background:#f0f2ee;border-radius:3px;padding:.08em .28em}pre code{padding:0;background:transparent}hr{margin:2em 0;border:0;border-top:1px solid #d9ded9}table{width:100%;max-width:100%;border-collapse:collapse;table-layout:auto;overflow:visible;margin:1.35em 0}td,th{border:1px solid #d9ded9;padding:7px 9px;text-align:left;vertical-align:top}th{background:#f0f2ee;font-family:inherit}details{margin:1.2em 0;padding:.7em .85em;border:1px solid #d9ded9;border-radius:6px}summary{font-family:inherit;font-weight:700;cursor:pointer}mark{background:#f5df8a;color:inherit;border-radius:3px;padding:0 1px}.moji-annotation-highlight.annotation-yellow{background:#f5e6a8}.moji-annotation-highlight.annotation-green{background:#c8e6d4}.moji-annotation-highlight.annotation-blue{background:#a8c8f5}.moji-annotation-highlight.annotation-rose{background:#efc3cf}.moji-annotation-highlight.annotation-violet{background:#d6c6ed}.moji-annotation-highlight.annotation-orange{background:#f2c6a0}.moji-text-red{color:#b42318}.moji-text-orange{color:#b54708}.moji-text-green{color:#157f3d}.moji-text-blue{color:#175cd3}.moji-text-purple{color:#6941c6}.moji-text-gray{color:#718096}mark.moji-text-highlight{background:#f5df8a;color:inherit;border-radius:3px}mark.moji-search-hit{background:#ffe29a;color:inherit;border-radius:3px;padding:0 1px}.clip-byline{display:flex;flex-wrap:wrap;align-items:center;gap:4px 14px;margin:0 0 18px;color:#66716d;font-size:13px;line-height:1.55}.clip-byline-item{display:inline-flex;align-items:center;min-width:0}.clip-byline-label{flex-shrink:0}.clip-byline-value,.clip-byline time{color:#46534e;overflow-wrap:anywhere}.clip-byline-value{font-weight:500}
.clip-reference{display:block;margin:18px 0;padding:13px 15px 12px;border:1px solid #dce3df;border-left:3px solid #4c9e85;border-radius:6px;background:#f6f8f7}
.clip-reference[data-clip-id]{cursor:pointer}
.clip-reference-unavailable{opacity:.78}
.clip-reference-head{display:flex;align-items:center;gap:8px;min-width:0;margin-bottom:8px;line-height:1.4}
.clip-reference-head strong{min-width:0;flex:1 1 auto;overflow:hidden;color:#46534e;font-size:13px;text-overflow:ellipsis;white-space:nowrap}
.clip-reference-open{flex:0 0 auto;margin-left:auto;color:#397b65;font-size:11px;line-height:1.4;white-space:nowrap}
.clip-reference-kind{flex-shrink:0;padding:2px 6px;border-radius:4px;background:#dceee7;color:#2f725d;font-size:11px;font-weight:600}
.clip-reference .clip-reference-quote{margin:0;padding:0;border:0;color:#27332f;font-size:15px;line-height:1.7}
.clip-reference .clip-reference-comment{margin:8px 0 0;padding-top:8px;border-top:1px solid #dce3df;color:#52615b;font-size:13px;line-height:1.65}
.clip-reference-source{display:flex;justify-content:space-between;gap:12px;margin-top:9px;color:#718079;font-size:11px;line-height:1.4}
.clip-reference-source span{flex-shrink:0;color:#397b65}
@media (prefers-color-scheme:dark){.clip-reference{border-color:#45504a;border-left-color:#71aa91;background:#29312d}.clip-reference-head strong{color:#d5ddd8}.clip-reference-kind{background:#345346;color:#b6dec9}.clip-reference-open{color:#9fc7ad}.clip-reference .clip-reference-quote{color:#e6ebe7}.clip-reference .clip-reference-comment{border-color:#45504a;color:#c0c9c3}.clip-reference-source{color:#9ba8a1}}
@media (prefers-color-scheme:dark){body{color:#e6ebe7;background:#1f2522}h1,h2,h3,h4,h5,h6{color:#f1f5f2}a{color:#9fc7ad}blockquote,figcaption{color:#b8c2bc}pre,code{background:#29312d;border-color:#45504a}th{background:#29312d}td,th,details{border-color:#45504a}.moji-annotation-highlight{color:#202421}.moji-text-red{color:#ffb4ab}.moji-text-orange{color:#fdb975}.moji-text-green{color:#8fdaa3}.moji-text-blue{color:#9bc8ff}.moji-text-purple{color:#d2bbff}.moji-text-gray{color:#a0aec0}mark.moji-text-highlight{background:#806b2f}}</style></head>
    <body>$bylineHtml$bodyContent$readerScripts$annotationScript</body></html>
""".trimIndent()
    // Injects a second style block just before </head> by text replacement, so every rule in it
    // comes after the base stylesheet and wins ties. It restates justified text (left for pre),
    // and adds text-highlight colours, the dashed underline for note-only annotations, the badge
    // icon, data-moji-align overrides, task-list layout, and SVG frame and toggle styles. The tail
    // is order-sensitive: moji-dark block, palette rules, typography, top inset, then font rules,
    // with later !important rules overriding earlier ones.
    return html
        .replace(
            "</style></head>",
            """</style><style>
body{text-align:justify !important}pre,pre code{text-align:left !important}
mark.moji-text-highlight,span.moji-text-highlight{padding:0 1px;border-radius:3px;color:inherit}
mark.moji-text-highlight-yellow,span.moji-text-highlight-yellow{background:#f5df8a}
mark.moji-text-highlight-green,span.moji-text-highlight-green{background:#c8e6d4}
mark.moji-text-highlight-blue,span.moji-text-highlight-blue{background:#a8c8f5}
mark.moji-text-highlight-rose,span.moji-text-highlight-rose{background:#efc3cf}
mark.moji-text-highlight-violet,span.moji-text-highlight-violet{background:#d6c6ed}
mark.moji-text-highlight-orange,span.moji-text-highlight-orange{background:#f2c6a0}
mark.moji-annotation-highlight.moji-annotation-noteonly{--annotation-bg:transparent;background-color:var(--annotation-bg) !important;background-image:repeating-linear-gradient(90deg,var(--moji-annotation-line-color,#6faf96) 0 10px,transparent 10px 15px) !important;background-repeat:repeat-x !important;background-position:0 100% !important;background-size:auto 1.5px !important;box-decoration-break:clone;-webkit-box-decoration-break:clone;color:inherit !important;padding:0 !important;border-radius:0 !important;box-shadow:none !important;text-decoration:none !important}.moji-annotation-noteonly.annotation-yellow{background-color:#f5e6a8 !important}.moji-annotation-noteonly.annotation-green{background-color:#c8e6d4 !important}.moji-annotation-noteonly.annotation-blue{background-color:#a8c8f5 !important}.moji-annotation-noteonly.annotation-rose{background-color:#efc3cf !important}.moji-annotation-noteonly.annotation-violet{background-color:#d6c6ed !important}.moji-annotation-noteonly.annotation-orange{background-color:#f2c6a0 !important}mark.moji-annotation-highlight.annotation-yellow,mark.moji-annotation-highlight.annotation-green,mark.moji-annotation-highlight.annotation-blue,mark.moji-annotation-highlight.annotation-rose,mark.moji-annotation-highlight.annotation-violet,mark.moji-annotation-highlight.annotation-orange,.moji-annotation-noteonly.annotation-yellow,.moji-annotation-noteonly.annotation-green,.moji-annotation-noteonly.annotation-blue,.moji-annotation-noteonly.annotation-rose,.moji-annotation-noteonly.annotation-violet,.moji-annotation-noteonly.annotation-orange{color:#202421 !important}mark.moji-annotation-highlight[style*="background-color"]{color:#202421 !important}
.moji-annotation-badge{position:relative;z-index:3;width:16px;height:15px;display:inline-flex;align-items:center;justify-content:center;margin-left:3px;vertical-align:super;pointer-events:none;color:#5f6b66}.moji-annotation-badge::before{content:"";position:absolute;left:1px;top:1px;width:14px;height:10px;border:1.5px solid currentColor;border-radius:4px;background:transparent;box-sizing:border-box}.moji-annotation-badge::after{content:"";position:absolute;left:4px;top:10px;width:0;height:0;border-left:3px solid transparent;border-right:3px solid transparent;border-top:4px solid currentColor}
/* Android reader uses one consistent paragraph rhythm and alignment. */
[data-moji-align=left]{text-align:left !important}
[data-moji-align=justify]{text-align:justify !important}
[data-moji-align=center]{text-align:center !important}
[data-moji-align=right]{text-align:right !important}
ul[data-type=taskList]{padding-left:0;list-style:none}
li[data-type=taskItem]{display:flex;align-items:flex-start;gap:.55em;margin:.35em 0}
li[data-type=taskItem]>label{display:inline-flex;align-items:center;min-height:1.85em}
li[data-type=taskItem]>label input{width:1.05em;height:1.05em;margin:0;accent-color:#397b65}
li[data-type=taskItem]>div{min-width:0;flex:1}
li[data-type=taskItem]>div>p{margin:0}
@media (prefers-color-scheme:dark){mark.moji-text-highlight,span.moji-text-highlight{color:#202421}}

svg.moji-article-svg{display:block;max-width:100%;height:auto;margin:1.6em auto;border-radius:8px}
.moji-article-svg-frame{position:relative;display:block;width:fit-content;max-width:100%;margin:1.6em auto}
.moji-article-svg-frame>svg.moji-article-svg{width:100%;height:auto;margin:0 auto}
.moji-article-svg-toggle{position:absolute;right:9px;bottom:9px;z-index:2;min-height:30px;padding:0 10px;border:1px solid rgba(49,91,78,.22);border-radius:999px;background:rgba(255,255,255,.94);box-shadow:0 4px 14px rgba(32,41,37,.14);color:#315b4e;font:600 12px/1 sans-serif;cursor:pointer}
.moji-article-svg-toggle:active{transform:scale(.98)}
${if (darkTheme) """
html.moji-dark{color-scheme:dark;background:#1f2522}
html.moji-dark body{color:#e6ebe7;background:#1f2522}
html.moji-dark h1,html.moji-dark h2,html.moji-dark h3,html.moji-dark h4,html.moji-dark h5,html.moji-dark h6{color:#f1f5f2}
html.moji-dark a{color:#9fc7ad}
html.moji-dark blockquote,html.moji-dark figcaption{color:#b8c2bc}
html.moji-dark pre,html.moji-dark code{background:#29312d;border-color:#45504a}
html.moji-dark th{background:#29312d}
html.moji-dark td,html.moji-dark th,html.moji-dark details{border-color:#45504a}
html.moji-dark .moji-annotation-highlight{color:#202421}
html.moji-dark .moji-text-red{color:#ffb4ab}
html.moji-dark .moji-text-orange{color:#fdb975}
html.moji-dark .moji-text-green{color:#8fdaa3}
html.moji-dark .moji-text-blue{color:#9bc8ff}
html.moji-dark .moji-text-purple{color:#d2bbff}
html.moji-dark .moji-text-gray{color:#a0aec0}
html.moji-dark mark.moji-text-highlight:not([class*="moji-text-highlight-"]){background:#f5df8a}
html.moji-dark mark.moji-text-highlight,html.moji-dark span.moji-text-highlight{color:#202421}
html.moji-dark .clip-reference{border-color:#45504a;border-left-color:#71aa91;background:#29312d}
html.moji-dark .clip-reference-head strong{color:#d5ddd8}
html.moji-dark .clip-reference-kind{background:#345346;color:#b6dec9}
html.moji-dark .clip-reference-open{color:#9fc7ad}
html.moji-dark .clip-reference .clip-reference-quote{color:#e6ebe7}
html.moji-dark .clip-reference .clip-reference-comment{border-color:#45504a;color:#c0c9c3}
html.moji-dark .clip-reference-source{color:#9ba8a1}
html.moji-dark .clip-byline{color:#b8c2bc}
html.moji-dark .clip-byline-value,html.moji-dark .clip-byline time{color:#d5ddd8}
""" else ""}${readerPaletteCss(palette, darkTheme)}${readerTypographyCss(readerFontSize, readerLineHeight, readerParagraphSpacing, readerWidth)}${readerTopInsetCss(topContentInset)}${readerFontCss(readerFontFamily, readerFontFile)}</style></head>"""
        )
}

/**
 * Scheme of the URLs the clip-reference click script navigates to; clipReferenceId checks for the
 * same prefix, so both sides follow any change to this value.
 */
const val MOJI_REFERENCE_SCHEME = "moji-reference"
private const val MOJI_REFERENCE_PREFIX = "$MOJI_REFERENCE_SCHEME://clip/"

/**
 * Resolves reference cards that lack a clip id. A card whose data-clip-id is missing or blank gets
 * the id mapped from its trimmed title in legacyClipIdsByTitle, which also makes it match the
 * [data-clip-id] selector used for the pointer style and the click script. A card with no match is
 * marked unavailable and the text of its first open or source-span element is replaced with a
 * fixed notice. Cards that already have an id are left untouched.
 */
private fun prepareClipReferences(
    html: String,
    legacyClipIdsByTitle: Map<String, String>
): String {
    val document = org.jsoup.Jsoup.parseBodyFragment(html)
    document.body().select("aside.clip-reference").forEach { reference ->
        val itemId = reference.attr("data-clip-id")
        // jsoup returns an empty string for a missing attribute, so absent and blank ids take the
        // same path.
        if (itemId.isBlank()) {
            // A card without the head strong element looks up the empty title, so only an
            // empty-string key in the map can match it.
            val title = reference.selectFirst(".clip-reference-head strong")
                ?.text()
                ?.trim()
                .orEmpty()
            // Lookup is an exact match on the trimmed title; two cards with the same title resolve
            // to the same id.
            val legacyId = legacyClipIdsByTitle[title]
            if (legacyId != null) {
                // With the id set, the card is handled exactly like one built with an id.
                reference.attr("data-clip-id", legacyId)
            } else {
                reference.addClass("clip-reference-unavailable")
                // Only the first matching element is rewritten; if neither selector matches, the
                // card keeps its text and only gains the unavailable class.
                reference.selectFirst(".clip-reference-open, .clip-reference-source span")
                    ?.text("来源剪藏未匹配")
            }
        }
    }
    // Serialize without pretty printing so no formatting is added to the fragment.
    document.outputSettings().prettyPrint(false)
    // body().html() returns the body's inner HTML, so the caller gets a fragment without html or
    // body tags.
    return document.body().html()
}

fun clipReferenceId(url: String): String? {
    if (!url.startsWith(MOJI_REFERENCE_PREFIX)) return null
    // Everything from the first ? or # onward is dropped before decoding, so percent-encoded ? and
    // # inside the id survive while literal ones end it.
    val encoded = url.removePrefix(MOJI_REFERENCE_PREFIX)
        .substringBefore('?')
        .substringBefore('#')
    // A malformed percent escape makes decode throw; the failure becomes an empty string, which
    // the one-to-128 length rule rejects. URLDecoder also turns + into a space, which the pattern
    // rejects as well.
    val decoded = runCatching {
        URLDecoder.decode(encoded, Charsets.UTF_8.name())
    }.getOrDefault("")
    // Accept only short identifiers made of word characters, dots, colons and dashes.
    return decoded.takeIf { it.matches(Regex("^[\\w.:-]{1,128}\$")) }
}

// Wraps search matches in <mark class="moji-search-hit">, skipping text inside
// script, style and mark elements.
private fun highlightArticleHtml(html: String, query: String): String {
    // Search terms come from the query; with no terms the input string is returned as-is, without
    // parsing.
    val terms = searchTerms(query)
    if (terms.isEmpty()) return html
    val document = org.jsoup.Jsoup.parseBodyFragment(html)
    // All text nodes are collected into a list before anything changes, so replacing nodes inside
    // the loop cannot disturb the traversal.
    val nodes = document.body().allElements
        .flatMap { element -> element.textNodes() }
        .toList()
    // Only the immediate parent is checked: text directly inside script, style or mark stays as it
    // is, but text nested deeper, such as in a span within a mark, is still processed.
    val skippedTags = setOf("script", "style", "mark")
    nodes.forEach { node ->
        if (node.parent()?.nodeName() in skippedTags) return@forEach
        val text = node.wholeText
        // The ranges are inclusive index ranges consumed left to right, so the cursor logic relies
        // on them being sorted and non-overlapping.
        val ranges = matchRanges(text, terms)
        if (ranges.isEmpty()) return@forEach
        // For text "foo bar foo" with ranges 0..2 and 8..10, the loop inserts mark foo, text " bar
        // ", mark foo and no trailing text, and the original node is then removed.
        var cursor = 0
        ranges.forEach { range ->
            if (range.first > cursor) node.before(TextNode(text.substring(cursor, range.first)))
            // Element.text stores the match as plain text, so it is escaped on output like the
            // surrounding text nodes.
            node.before(
                Element("mark")
                    .addClass("moji-search-hit")
                    .text(text.substring(range.first, range.last + 1))
            )
            cursor = range.last + 1
        }
        if (cursor < text.length) node.before(TextNode(text.substring(cursor)))
        // Removing the node after the tail is inserted leaves the same text split across new
        // nodes, with the hits wrapped.
        node.remove()
    }
    // Serialize without pretty printing so no formatting is added to the fragment.
    document.outputSettings().prettyPrint(false)
    // Returns the body's inner HTML, a fragment like the input.
    return document.body().html()
}
