/*
 * Turns untrusted note HTML into an allow-listed fragment that jsoup's Cleaner has passed. The
 * HTML is parsed, inline styles become semantic tags and classes, clip-reference markup is
 * optionally regrouped, and leaf div/section blocks become paragraphs. The Cleaner then builds a
 * new document from the safelist, each surviving element's attribute values and classes are
 * checked, and every outermost svg subtree is filtered again with stricter SVG rules. Order
 * matters: style conversion must precede the Cleaner because style is not allow-listed, and clip
 * grouping precedes paragraph conversion so reference divs survive. The preserveMojiReferences
 * flag widens the safelist and turns on the note-specific normalization.
 */
package com.dorralin.moji.data

import kotlin.math.max
import kotlin.math.min
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.parser.Tag
import org.jsoup.safety.Cleaner
import org.jsoup.safety.Safelist

/**
 * Allow-list sanitizer for note HTML. Inline styles are turned into semantic tags and classes,
 * everything outside the allow-list is dropped and embedded SVG is checked separately.
 */
object ContentHtmlSanitizer {
    /**
     * Element names the Cleaner keeps; elements with any other tag are left out of the cleaned
     * document.
     */
    private val allowedTags = arrayOf(
        "p", "div", "span", "br", "hr",
        "h1", "h2", "h3", "h4", "h5", "h6",
        "blockquote", "pre", "code", "ul", "ol", "li", "dl", "dt", "dd",
        "strong", "b", "em", "i", "u", "s", "del", "mark", "sub", "sup", "a", "img", "figure", "figcaption",
        "table", "thead", "tbody", "tfoot", "tr", "th", "td", "colgroup", "col", "details", "summary",
        "kbd", "samp", "var", "time", "abbr", "cite", "q", "svg", "g", "path", "rect", "line", "polyline",
        "polygon", "circle", "ellipse", "defs", "use", "symbol", "clippath", "text", "tspan", "title", "desc",
        "image", "animate", "animatetransform", "set",
    )

    /**
     * SVG element names. sanitizeArticleSvg removes anything else inside an svg, and safelist
     * attaches the SVG attribute set to each of these tags.
     */
    private val svgTags = setOf(
        "svg", "g", "path", "rect", "line", "polyline", "polygon", "circle", "ellipse", "defs",
        "use", "symbol", "clippath", "text", "tspan", "title", "desc", "image",
        "animate", "animatetransform", "set",
    )
    /**
     * Animation elements are kept only if isSafeSvgAnimationElement accepts them, and only opacity
     * or transform may be animated.
     */
    private val svgAnimationTags = setOf("animate", "animatetransform", "set")
    private val safeSvgAnimationProperties = setOf("opacity", "transform")
    /**
     * Lowercase because the HTML parser lowercases attribute names; svgCanonicalAttributes
     * restores the mixed-case spelling afterwards.
     */
    private val svgAttributes = arrayOf(
        "href", "viewbox", "preserveaspectratio", "xmlns", "x", "y", "x1", "y1", "x2", "y2", "cx", "cy",
        "r", "rx", "ry", "width", "height", "d", "points", "fill", "fill-opacity", "fill-rule", "stroke",
        "stroke-width", "stroke-opacity", "stroke-linecap", "stroke-linejoin", "stroke-dasharray",
        "stroke-dashoffset", "opacity", "transform", "clip-path", "clip-rule", "display", "visibility",
        "font-family", "font-size", "font-style", "font-weight", "text-anchor", "dominant-baseline", "alignment-baseline", "baseline-shift",
        "letter-spacing", "word-spacing", "text-decoration", "textlength", "lengthadjust", "offset",
        "stop-color", "stop-opacity", "gradientunits", "gradienttransform", "spreadmethod",
        "marker-start", "marker-mid", "marker-end", "mask", "overflow", "role", "aria-label",
        "aria-hidden", "focusable", "id",
    )
    /**
     * Timing and value attributes of SVG animation elements, each validated in
     * isSafeSvgAnimationElement.
     */
    private val svgAnimationAttributes = arrayOf(
        "attributename", "from", "to", "by", "values", "keytimes", "keysplines", "calcmode",
        "dur", "begin", "end", "repeatcount", "repeatdur", "fill", "additive", "accumulate",
        "type", "restart", "min", "max",
    )
    /**
     * Final per-attribute filter in sanitizeArticleSvg. It adds class, title, lang and dir, which
     * the safelist allows on every tag through ":all".
     */
    private val svgAllowedAttributes = (svgAttributes + svgAnimationAttributes + arrayOf("class", "title", "lang", "dir"))
        .map(String::lowercase).toSet()
    /**
     * Maps lowercased names back to their SVG camelCase spelling, for example viewbox to viewBox,
     * because SVG attribute names are case-sensitive.
     */
    private val svgCanonicalAttributes = mapOf(
        "viewbox" to "viewBox",
        "preserveaspectratio" to "preserveAspectRatio",
        "gradientunits" to "gradientUnits",
        "gradienttransform" to "gradientTransform",
        "spreadmethod" to "spreadMethod",
        "attributename" to "attributeName",
        "keytimes" to "keyTimes",
        "keysplines" to "keySplines",
        "calcmode" to "calcMode",
        "repeatcount" to "repeatCount",
        "repeatdur" to "repeatDur",
        "textlength" to "textLength",
        "lengthadjust" to "lengthAdjust",
    )
    /**
     * Applied to tag names only after all checks in sanitizeArticleSvg have run on the lowercase
     * names.
     */
    private val svgCanonicalTags = mapOf("clippath" to "clipPath", "animatetransform" to "animateTransform")

    // Image sources accepted besides http(s): local asset placeholders and inline base64 image data.
    private val safeAssetUrl = Regex("^moji-asset://asset/[a-f0-9]{64}\\.(?:jpg|png|gif|webp|bmp|ico|avif)$")
    /**
     * Anchored at the start and used with containsMatchIn, so only the MIME prefix is checked;
     * "DATA:IMAGE/PNG;base64,..." also passes because the match ignores case.
     */
    private val safeImageData = Regex("^data:image/(?:png|jpe?g|gif|webp|bmp|x-icon|avif);base64,", RegexOption.IGNORE_CASE)
    /**
     * For example moji-text-red and moji-text-highlight-rose pass, while moji-text-pink and
     * moji-text-highlight-red do not.
     */
    private val safeTextClass = Regex("^moji-text-(?:red|orange|green|blue|purple|gray|highlight(?:-(?:yellow|green|blue|rose|violet|orange))?)$")
    /**
     * Accepts code classes such as language-kotlin or language-c-sharp.
     */
    private val safeLanguageClass = Regex("^language-[\\w-]+$")
    /**
     * Valid values for data-moji-highlight; anything else falls back to the class colour or
     * yellow.
     */
    private val highlightColors = setOf("yellow", "green", "blue", "rose", "violet", "orange")

    /**
     * baseUrl is what relative href and src values are resolved against during the Cleaner's
     * protocol checks. The returned string is the inner HTML of the cleaned body, without a body
     * tag.
     */
    fun sanitize(html: String, baseUrl: String = "", preserveMojiReferences: Boolean = false): String {
        val document = Jsoup.parseBodyFragment(html, baseUrl)
        // Keeps jsoup from reindenting the output, which would change whitespace inside text and
        // pre blocks.
        document.outputSettings().prettyPrint(false)
        // Must run before the Cleaner: style is not in the safelist, so bold, colour and similar
        // formatting would otherwise be lost.
        normalizeInlineSemantics(document.body())
        // Runs before normalizeParagraphContainers, so divs already wrapped in a reference aside
        // are skipped there and stay divs.
        if (preserveMojiReferences) normalizeClipReferences(document.body())
        normalizeParagraphContainers(document.body())
        // The Cleaner copies only allowed nodes into a new document. The pre-clean document is not
        // used after this.
        val safe = Cleaner(safelist(preserveMojiReferences)).clean(document)
        // Output settings belong to each document, so the new document needs pretty printing
        // turned off again.
        safe.outputSettings().prettyPrint(false)
        // select returns a snapshot in document order, parents before children, with body itself
        // first. An element removed or unwrapped during the pass is caught by the parent check
        // inside normalizeSafeElement.
        safe.body().select("*").forEach { normalizeSafeElement(it, preserveMojiReferences) }
        // Only outermost svgs are passed on, because sanitizeArticleSvg walks the whole subtree
        // itself and would otherwise process nested ones twice.
        val topLevelSvgs = safe.body().select("svg").filter { svg ->
            svg.parents().none { it.tagName().equals("svg", ignoreCase = true) }
        }
        // The retained-animation count returned per svg is not used here.
        topLevelSvgs.forEach(::sanitizeArticleSvg)
        return safe.body().html()
    }

    /**
     * A div or section with any direct child in this set stays a container instead of becoming a
     * p.
     */
    private val structuralBlockTags = setOf("address", "article", "aside", "blockquote", "details", "dialog", "dd", "div", "dl", "dt", "fieldset", "figcaption", "figure", "footer", "form", "h1", "h2", "h3", "h4", "h5", "h6", "header", "hr", "li", "main", "nav", "ol", "p", "pre", "section", "table", "tfoot", "th", "thead", "tr", "td", "ul")

    /**
     * Builds a fresh Safelist on each call; the flag adds tags and data attributes needed only by
     * note content.
     */
    private fun safelist(preserveMojiReferences: Boolean): Safelist {
        // Each SVG tag gets the same attribute set; class, title, lang and dir come from ":all".
        val svgGlobalAttributes = (svgAttributes + svgAnimationAttributes).distinct()
        val list = Safelist.none()
            .addTags(*allowedTags)
            .addAttributes(":all", "title", "lang", "dir", "class")
            .addAttributes("a", "href")
            .addAttributes("img", "src", "alt", "width", "height")
            .also {
                // The safelist lets through every SVG attribute on every SVG tag; the per-value
                // checks happen later in sanitizeArticleSvg.
                for (tag in svgTags) it.addAttributes(tag, *svgGlobalAttributes.toTypedArray())
            }
            .addProtocols("image", "href", "http", "https", "data", "moji-asset")
            .addAttributes("th", "colspan", "rowspan", "scope")
            .addAttributes("td", "colspan", "rowspan")
            .addAttributes("col", "span", "width")
            .addAttributes("time", "datetime")
            .addAttributes("p", "data-moji-align")
            .addAttributes("div", "data-moji-align")
            .addAttributes("h1", "data-moji-align")
            .addAttributes("h2", "data-moji-align")
            .addAttributes("h3", "data-moji-align")
            .addAttributes("h4", "data-moji-align")
            .addAttributes("h5", "data-moji-align")
            .addAttributes("h6", "data-moji-align")
            .addAttributes("th", "data-moji-align")
            .addAttributes("td", "data-moji-align")
        // Note mode adds the aside, label and input tags and the data attributes for clip
        // references, highlights, image widths and task lists.
        if (preserveMojiReferences) {
            list
                .addTags("aside", "label", "input")
                .addAttributes(
                    "aside",
                    "data-moji-reference", "data-clip-id", "data-annotation-id", "data-kind",
                    "data-title", "data-source", "data-url", "data-text", "data-comment",
                )
                .addAttributes("mark", "data-moji-highlight")
                .addAttributes("span", "data-moji-highlight", "data-open-clip-reference")
                .addAttributes("img", "data-moji-width")
                .addAttributes("ul", "data-type")
                .addAttributes("li", "data-type", "data-checked")
                .addAttributes("input", "type", "checked", "disabled")
        }
        // Links may use only http, https or mailto, and image src only http, https, data or
        // moji-asset.
        return list
            .addProtocols("a", "href", "http", "https", "mailto")
            .addProtocols("img", "src", "http", "https", "data", "moji-asset")
            .preserveRelativeLinks(false)
    }

    /**
     * Converts each div or section with no structural block child into a p with the same
     * attributes and children. Only direct children are checked: <div><span>a</span></div> becomes
     * <p><span>a</span></p>, while <div><p>a</p></div> stays as it is.
     */
    private fun normalizeParagraphContainers(root: Element) {
        root.select("div,section").toList().forEach { block ->
            if (block.closest("aside[data-moji-reference]") != null || block.children().any { it.tagName() in structuralBlockTags }) return@forEach
            val paragraph = Element(Tag.valueOf("p"), block.baseUri())
            // Copying attributes keeps class and data-moji-align on the new paragraph.
            block.attributes().forEach { paragraph.attr(it.key, it.value) }
            // The child list is copied first because appendChild moves each node out of the
            // block's live list.
            block.childNodes().toList().forEach(paragraph::appendChild)
            block.replaceWith(paragraph)
        }
    }

    // Turn inline bold/italic/underline/strike styles into semantic tags and the text color into a
    // moji-text-* class, then drop the style attribute.
    private fun normalizeInlineSemantics(root: Element) {
        // Uses a snapshot because wrapping moves children around; nested styled elements are still
        // visited later, since they stay attached inside the new wrappers.
        root.select("[style]").toList().forEach { element ->
            val declarations = styleDeclarations(element.attr("style"))
            val weight = declarations["font-weight"].orEmpty().lowercase()
            val decoration = "${declarations["text-decoration"].orEmpty()} ${declarations["text-decoration-line"].orEmpty()}".lowercase()
            val wrappers = mutableListOf<String>()
            // For example font-weight 700 or bold adds strong; normal fails toIntOrNull, counts as
            // 0 and adds nothing.
            if (weight == "bold" || weight == "bolder" || (weight.toIntOrNull() ?: 0) >= 600) wrappers += "strong"
            if (declarations["font-style"].orEmpty().contains(Regex("italic|oblique", RegexOption.IGNORE_CASE))) wrappers += "em"
            // Word boundaries let "underline line-through" add both u and del, while a longer word
            // that merely contains underline as a prefix does not.
            if (decoration.contains(Regex("\\bunderline\\b"))) wrappers += "u"
            if (decoration.contains(Regex("\\bline-through\\b"))) wrappers += "del"
            // Each later wrapper encloses the earlier one: bold plus italic gives element > em >
            // strong > original children.
            wrappers.forEach { wrapChildren(element, it) }

            // For example color #3b82c4 adds the class moji-text-blue; unknown or very dark
            // colours add nothing.
            semanticColor(declarations["color"].orEmpty())?.let { element.addClass("moji-text-$it") }
            element.removeAttr("style")
        }
    }

    /**
     * Moves all child nodes into a new element of the given tag. It does nothing for an empty
     * element or one that already has that tag, so <strong style="font-weight:bold"> is not
     * wrapped twice.
     */
    private fun wrapChildren(element: Element, tag: String) {
        if (element.childNodeSize() == 0 || element.tagName().equals(tag, ignoreCase = true)) return
        val wrapper = Element(Tag.valueOf(tag), element.baseUri())
        element.childNodes().toList().forEach(wrapper::appendChild)
        element.appendChild(wrapper)
    }

    /**
     * Splits on ';' and uses the first ':' in each part; names are trimmed and lowercased. Parts
     * with no colon or an empty name are dropped, and for repeated names toMap keeps the last
     * value. "Color: #FFF; font-weight:bold" gives {color=#FFF, font-weight=bold}.
     */
    private fun styleDeclarations(value: String): Map<String, String> =
        value.split(';').mapNotNull { declaration ->
            val separator = declaration.indexOf(':')
            if (separator <= 0) return@mapNotNull null
            declaration.substring(0, separator).trim().lowercase() to declaration.substring(separator + 1).trim()
        }.toMap()

    /**
     * Exact RGB values of the editor palette are mapped straight to a class name before any hue
     * calculation.
     */
    private val editorTextColors = mapOf(
        Triple(198, 93, 85) to "red",
        Triple(183, 121, 31) to "orange",
        Triple(47, 133, 90) to "green",
        Triple(59, 130, 196) to "blue",
        Triple(128, 90, 213) to "purple",
        Triple(113, 128, 150) to "gray",
    )

    /**
     * Maps a CSS colour to one of the moji-text colour names, or to null. For example rgb(255,
     * 200, 0) gives r=1, g≈0.784, b=0, max=1 and delta=1, so hue = 60·0.784 ≈ 47, which is orange.
     * #808080 has delta 0 and gives gray; #202020 has max ≈ 0.125 and gives null.
     */
    private fun semanticColor(value: String): String? {
        val color = value.trim().lowercase()
        val named = mapOf(
            "red" to Triple(220, 38, 38), "orange" to Triple(234, 88, 12),
            "green" to Triple(22, 163, 74), "blue" to Triple(37, 99, 235),
            "purple" to Triple(126, 34, 206), "gray" to Triple(128, 128, 128), "grey" to Triple(128, 128, 128),
        )
        // Only six-digit hex is read; a value such as #f00 falls through to the name lookup, finds
        // nothing and returns null.
        val hex = Regex("^#([0-9a-f]{6})$").matchEntire(color)?.groupValues?.get(1)
        // find reads only the first three numbers, so any alpha value is ignored. Decimals are
        // truncated later: rgba(59.9, 130, 196, .5) becomes (59,130,196) and hits the palette as
        // blue.
        val rgb = Regex("^rgba?\\(\\s*(\\d+(?:\\.\\d*)?|\\.\\d+)[,\\s]+(\\d+(?:\\.\\d*)?|\\.\\d+)[,\\s]+(\\d+(?:\\.\\d*)?|\\.\\d+)").find(color)
        val rgbValue = when {
            hex != null -> Triple(hex.substring(0, 2).toInt(16), hex.substring(2, 4).toInt(16), hex.substring(4, 6).toInt(16))
            rgb != null -> Triple(rgb.groupValues[1].toDouble().toInt(), rgb.groupValues[2].toDouble().toInt(), rgb.groupValues[3].toDouble().toInt())
            else -> named[color]
        } ?: return null

        editorTextColors[rgbValue]?.let { return it }

        // Values above 255, as in rgb(300,0,0), are clamped to 255 before being scaled to 0..1.
        val r = rgbValue.first.coerceIn(0, 255) / 255.0
        val g = rgbValue.second.coerceIn(0, 255) / 255.0
        val b = rgbValue.third.coerceIn(0, 255) / 255.0
        val max = max(r, max(g, b))
        val delta = max - min(r, min(g, b))
        if (max < 0.18) return null // Very dark colors stay normal text.
        // Low spread between channels means low saturation, which is treated as gray whatever the
        // hue.
        if (delta < 0.12) return "gray"
        // HSV hue. max is exactly one of r, g or b, so the equality branches pick the dominant
        // channel. Kotlin's % can return a negative result, which the next line moves into 0..360.
        var hue = when (max) {
            r -> 60 * (((g - b) / delta) % 6)
            g -> 60 * (((b - r) / delta) + 2)
            else -> 60 * (((r - g) / delta) + 4)
        }
        if (hue < 0) hue += 360
        // Hue bands in degrees; red covers both ends of the circle.
        return when {
            hue < 20 || hue >= 335 -> "red"
            hue < 65 -> "orange"
            hue < 170 -> "green"
            hue < 255 -> "blue"
            hue < 320 -> "purple"
            else -> "red"
        }
    }

    // Wraps a flat clip reference (kind header div, quote, optional comment paragraph and the
    // div holding the "open clip" span) into an aside[data-moji-reference].
    private fun normalizeClipReferences(root: Element) {
        // Looks for a div whose last child span's text starts with the open-clip label. That div
        // is the reference's source row and the anchor from which its siblings are found.
        root.select("div > span:last-child").toList().forEach { source ->
            if (!source.text().trim().startsWith("打开剪藏")) return@forEach
            val reference = source.parent() ?: return@forEach
            if (reference.closest("aside[data-moji-reference]") != null) return@forEach
            // If the element just before the source row is a p, the quote is looked for one
            // sibling further back; otherwise the element just before the row must itself be the
            // quote.
            val commentParagraph = reference.previousElementSibling()
                ?.takeIf { it.tagName() == "p" }
                ?.previousElementSibling()
                ?: reference.previousElementSibling()
            val quote = commentParagraph
                ?.takeIf { it.tagName() == "blockquote" }
                ?: return@forEach
            // A header div must come right before the quote, or the group is left unchanged.
            val head = quote.previousElementSibling()
                ?.takeIf { it.tagName() == "div" }
                ?: return@forEach
            val kind = head.children().firstOrNull { it.tagName() == "span" }?.text()?.trim()
            // Only the three fixed kind labels are grouped; they map to memo, annotation and
            // highlight below.
            if (kind !in setOf("剪藏心得", "原文高亮", "原文批注")) return@forEach

            val wrapper = Element(Tag.valueOf("aside"), reference.baseUri()).attr(
                "data-moji-reference",
                when (kind) {
                    "剪藏心得" -> "memo"
                    "原文批注" -> "annotation"
                    else -> "highlight"
                },
            )
            // The aside takes the header's place, and the parts are then moved into it in order:
            // header, quote, optional comment and source row.
            head.before(wrapper)
            wrapper.appendChild(head)
            wrapper.appendChild(quote)
            // Once header and quote have moved, the source row's previous sibling is the comment
            // p, if there was one.
            reference.previousElementSibling()?.takeIf { it.tagName() == "p" }?.let { wrapper.appendChild(it) }
            wrapper.appendChild(reference)
        }
        // Reference asides already in the input get the same classes as the ones built here.
        root.select("aside[data-moji-reference]").forEach(::applyReferenceClasses)
    }

    /**
     * Overwrites the class attribute of a reference aside and its parts. The header is the first
     * child only if it is a div, and the source row is the last div other than the header. An
     * open-clip span found in the header takes precedence over one in the source row. That span is
     * moved to the end of the header and given an empty data-open-clip-reference attribute.
     */
    private fun applyReferenceClasses(reference: Element) {
        val children = reference.children().toList()
        val head = children.firstOrNull()?.takeIf { it.tagName() == "div" }
        val quote = children.firstOrNull { it.tagName() == "blockquote" }
        val comment = children.firstOrNull { it.tagName() == "p" }
        val openAction = children.lastOrNull { it.tagName() == "div" && it !== head }
        val headOpen = head?.children()?.firstOrNull { it.tagName() == "span" && it.text().trim().startsWith("打开剪藏") }
        val bottomOpen = openAction?.children()?.firstOrNull { it.tagName() == "span" && it.text().trim().startsWith("打开剪藏") }
        val openControl = listOfNotNull(headOpen, bottomOpen).firstOrNull()

        reference.attr("class", "clip-reference")
        head?.attr("class", "clip-reference-head")
        head?.children()?.firstOrNull { it.tagName() == "span" }?.attr("class", "clip-reference-kind")
        openControl?.apply {
            remove()
            attr("class", "clip-reference-open")
            attr("data-open-clip-reference", "")
            head?.appendChild(this)
        }
        quote?.attr("class", "clip-reference-quote")
        comment?.attr("class", "clip-reference-comment")
        openAction?.attr("class", "clip-reference-source")
    }

    /**
     * Classes allowed per tag inside clip references; isSafeReferenceClass applies them only in
     * the right context.
     */
    private val safeReferenceClasses = mapOf(
        "aside" to setOf("clip-reference"),
        "div" to setOf("clip-reference-head", "clip-reference-source"),
        "span" to setOf("clip-reference-kind", "clip-reference-open"),
        "blockquote" to setOf("clip-reference-quote"),
        "p" to setOf("clip-reference-comment"),
    )

    /**
     * Accepts 1 to 128 word characters, dots, colons or hyphens.
     */
    private val safeReferenceId = Regex("^[\\w.:-]{1,128}$")

    /**
     * Works on Cleaner output, so only safelisted attributes are present and only their values are
     * checked here.
     */
    private fun normalizeSafeElement(element: Element, preserveMojiReferences: Boolean) {
        element.attr("data-moji-align").takeIf { it.isNotEmpty() }?.let { alignment ->
            if (alignment !in setOf("left", "center", "right", "justify")) element.removeAttr("data-moji-align")
        }
        // The note pass can remove an input or unwrap a label, so the next line stops if the
        // element is no longer attached.
        if (preserveMojiReferences) normalizeSafeNoteElement(element)
        if (element.parent() == null) return
        // Any data-moji-reference value other than memo or annotation is rewritten to highlight,
        // so the attribute always holds one of the three kinds.
        if (preserveMojiReferences && element.tagName() == "aside") {
            element.attr("data-moji-reference", when (element.attr("data-moji-reference")) {
                "memo" -> "memo"
                "annotation" -> "annotation"
                else -> "highlight"
            })
            element.attr("data-kind").takeIf { it.isNotEmpty() }?.let { kind ->
                if (kind !in setOf("memo", "highlight", "annotation")) element.removeAttr("data-kind")
            }
            listOf("data-clip-id", "data-annotation-id").forEach { name ->
                element.attr(name).takeIf { it.isNotEmpty() }?.let { value ->
                    if (!safeReferenceId.matches(value)) element.removeAttr(name)
                }
            }
            // data-url keeps only http and https addresses.
            element.attr("data-url").takeIf { it.isNotEmpty() }?.let { url ->
                if (!url.startsWith("https://") && !url.startsWith("http://")) element.removeAttr("data-url")
            }
        }
        // Highlight classes are kept only on mark and span, language classes only on code, the two
        // article-svg classes only on svg, and reference classes only in note mode and in the
        // right place.
        val safeClasses = element.classNames().filter { className ->
            (safeTextClass.matches(className) &&
                (!className.startsWith("moji-text-highlight") ||
                    element.tagName() in setOf("mark", "span"))) ||
                (element.tagName() == "code" && safeLanguageClass.matches(className)) ||
                (element.tagName() == "svg" && className in setOf("moji-article-svg", "moji-article-svg-manual")) ||
                (
                preserveMojiReferences && isSafeReferenceClass(element, className)
                )
        }
        // Sorting gives a stable output: "moji-text-red moji-text-blue" becomes "moji-text-blue
        // moji-text-red".
        if (safeClasses.isEmpty()) element.removeAttr("class") else element.attr("class", safeClasses.sorted().joinToString(" "))
        if (element.tagName() == "a") {
            // Each link gets rel noopener noreferrer and loses target.
            element.attr("rel", "noopener noreferrer")
            element.removeAttr("target")
        }
        if (element.tagName() == "img") {
            val source = element.attr("src")
            // Beyond the Cleaner's protocol list, a moji-asset URL must match the exact
            // hash-and-extension form, and a data URL must carry an allowed image MIME type.
            if (!source.startsWith("http://") && !source.startsWith("https://") && !safeAssetUrl.matches(source) && !safeImageData.containsMatchIn(source)) {
                element.removeAttr("src")
            }
            element.attr("loading", "lazy")
            element.attr("decoding", "async")
        }
    }

    /**
     * Note-mode rules for highlights, image widths, task lists, checkboxes and labels. It runs
     * before the generic class filter in normalizeSafeElement.
     */
    private fun normalizeSafeNoteElement(element: Element) {
        val classHighlight = element.classNames().firstNotNullOfOrNull { className ->
            Regex("^moji-text-highlight-(yellow|green|blue|rose|violet|orange)$").matchEntire(className)?.groupValues?.get(1)
        }
        val isActiveHighlight = element.hasClass("moji-text-highlight") || classHighlight != null
        if (element.tagName() in setOf("mark", "span") && isActiveHighlight) {
            // The colour comes from a valid data-moji-highlight, else from the class colour, else
            // yellow. <mark class="moji-text-highlight" data-moji-highlight="pink"> becomes
            // yellow.
            val color = element.attr("data-moji-highlight").takeIf { it in highlightColors } ?: classHighlight ?: "yellow"
            element.classNames().filter { it.startsWith("moji-text-highlight") }.forEach(element::removeClass)
            // A highlight always ends up with both the base class and exactly one colour class,
            // plus the matching attribute.
            element.addClass("moji-text-highlight").addClass("moji-text-highlight-$color")
            element.attr("data-moji-highlight", color)
        } else {
            element.removeAttr("data-moji-highlight")
            element.classNames().filter { it.startsWith("moji-text-highlight") }.forEach(element::removeClass)
        }
        if (element.tagName() == "img") {
            // Reads the integer part of a px value with at most four digits. "320.5px" gives 320,
            // while "12345px" or "50%" do not match and become 0.
            val width = Regex("^(\\d{1,4})(?:\\.\\d+)?px$").matchEntire(element.attr("data-moji-width"))
                ?.groupValues?.get(1)?.toIntOrNull() ?: 0
            // A width from 40 to 4000 is written back both as data-moji-width and as the plain
            // width attribute; any other value removes data-moji-width.
            if (width in 40..4000) {
                element.attr("data-moji-width", "${width}px")
                element.attr("width", width.toString())
            } else {
                element.removeAttr("data-moji-width")
            }
        }
        if (element.tagName() == "ul" && element.attr("data-type") != "taskList") element.removeAttr("data-type")
        if (element.tagName() == "li") {
            // A taskItem must sit inside a taskList ul; data-checked is then reduced to "true" or
            // "false".
            if (element.attr("data-type") == "taskItem" && element.closest("ul[data-type=taskList]") != null) {
                element.attr("data-checked", if (element.attr("data-checked") == "true") "true" else "false")
            } else {
                element.removeAttr("data-type")
                element.removeAttr("data-checked")
            }
        }
        // The parent li comes earlier in document order, so its data-checked value is already
        // normalized when its checkbox is read here.
        if (element.tagName() == "input") {
            val valid = element.closest("li[data-type=taskItem]")
            // Only checkbox inputs inside task items are kept. They are always disabled, and their
            // checked state mirrors the li's data-checked.
            if (valid == null || element.attr("type") != "checkbox") {
                element.remove()
            } else {
                element.attr("type", "checkbox").attr("disabled", "")
                if (valid.attr("data-checked") == "true") element.attr("checked", "") else element.removeAttr("checked")
            }
        }
        // Labels outside task items are unwrapped: the tag goes away and its children stay in
        // place.
        if (element.tagName() == "label" && element.closest("li[data-type=taskItem]") == null) element.unwrap()
    }

    /**
     * A reference class counts only on an aside carrying data-moji-reference, or on an element
     * inside such an aside.
     */
    private fun isSafeReferenceClass(element: Element, className: String): Boolean {
        val allowed = safeReferenceClasses[element.tagName()].orEmpty().contains(className)
        if (!allowed) return false
        return if (element.tagName() == "aside") {
            element.hasAttr("data-moji-reference")
        } else {
            element.closest("aside[data-moji-reference]") != null
        }
    }

    /**
     * Re-checks an svg subtree element by element. It drops non-SVG tags and animations that are
     * unsafe or over the limit, filters and renames attributes, and validates href, paint URLs,
     * transforms, path data, points and ids. Returns the number of animations kept.
     */
    private fun sanitizeArticleSvg(svg: Element): Int {
        val candidates = listOf(svg) + svg.select("*")
        // Very large SVGs keep no animations at all.
        val maxAnimations = if (candidates.size > 512) 0 else 128
        // Counted in document order, so with 130 valid animations the first 128 stay and the last
        // 2 are removed.
        var retainedAnimations = 0
        for (element in candidates) {
            val tag = element.tagName().lowercase()
            if (tag !in svgTags) {
                element.remove()
                continue
            }
            if (tag in svgAnimationTags) {
                if (retainedAnimations >= maxAnimations || !isSafeSvgAnimationElement(element)) {
                    element.remove()
                    continue
                }
                retainedAnimations += 1
            }

            // Attributes are copied into a list first because they are removed and renamed during
            // the loop.
            element.attributes().toList().forEach { attr ->
                val rawName = attr.key
                val name = rawName.lowercase()
                if (name !in svgAllowedAttributes) {
                    element.removeAttr(rawName)
                } else {
                    // For example viewbox is removed and set again as viewBox with the same value.
                    val canonical = svgCanonicalAttributes[name] ?: rawName
                    if (canonical != rawName) {
                        val value = attr.value
                        element.removeAttr(rawName)
                        element.attr(canonical, value)
                    }
                }
            }

            val href = element.attr("href").ifBlank { element.attr("xlink:href") }.trim()
            element.removeAttr("xlink:href")
            // use keeps only a same-document #id reference and image keeps only the sources
            // accepted by safeSvgImageSource; other SVG tags lose href.
            when (tag) {
                "a" -> if (!href.startsWith("http://") && !href.startsWith("https://")) {
                    element.removeAttr("href")
                }
                "use" -> if (safeSvgLocalReference(href)) element.attr("href", href) else element.removeAttr("href")
                "image" -> if (safeSvgImageSource(href)) element.attr("href", href) else element.removeAttr("href")
                else -> element.removeAttr("href")
            }

            // Keep internal paint references; reject external URLs.
            for (attrName in listOf("fill", "stroke", "clip-path", "mask", "marker-start", "marker-mid", "marker-end")) {
                val value = element.attr(attrName).trim()
                if (value.contains("url(", ignoreCase = true) && !value.matches(Regex("^url\\(#[\\w:.-]+\\)$"))) {
                    element.removeAttr(attrName)
                }
            }
            element.attr("transform").takeIf(String::isNotBlank)?.let { transform ->
                if (!safeSvgTransformValue(transform)) element.removeAttr("transform")
            }
            // Keeps path data made only of numbers, separators and path command letters.
            element.attr("d").takeIf(String::isNotBlank)?.let { pathData ->
                if (!pathData.matches(Regex("^[-+0-9.eE,\\s;MmZzLlHhVvCcSsQqTtAa]*$"))) element.removeAttr("d")
            }
            // points must be a plain number list such as "0,0 10,10".
            element.attr("points").takeIf(String::isNotBlank)?.let { points ->
                if (!safeSvgNumberList(points, allowSemicolon = false)) element.removeAttr("points")
            }
            element.attr("id").takeIf(String::isNotBlank)?.let { id ->
                if (!id.matches(Regex("^[\\w:.-]{1,128}$"))) element.removeAttr("id")
            }
        }
        // Renames clippath and animatetransform to their camelCase forms after every check has
        // used the lowercase names.
        candidates.forEach { element -> svgCanonicalTags[element.tagName().lowercase()]?.let(element::tagName) }
        return retainedAnimations
    }

    /**
     * Same source rules as img src: http, https, a well-formed moji-asset URL or an image data
     * URL.
     */
    private fun safeSvgImageSource(value: String): Boolean = safeAssetUrl.matches(value) ||
        safeImageData.containsMatchIn(value) ||
        value.startsWith("http://") || value.startsWith("https://")

    private fun safeSvgLocalReference(value: String): Boolean =
        Regex("^#[\\w:.-]{1,128}$").matches(value)

    private fun safeSvgTransformValue(value: String): Boolean =
        !Regex("(?:javascript|expression|@import|url)\\s*(?:\\(|:)", RegexOption.IGNORE_CASE).containsMatchIn(value) &&
            value.matches(Regex("^[-+0-9.eE,\\s;()a-zA-Z]*$"))

    /**
     * Opacity animation values must be bare number lists; transform values go through the
     * transform check.
     */
    private fun safeSvgAnimationValue(property: String, value: String): Boolean = when (property) {
        "opacity" -> value.matches(Regex("^[-+0-9.eE,\\s;]*$"))
        else -> safeSvgTransformValue(value)
    }

    /**
     * Semicolon-separated numbers with an optional h, min, s or ms unit. "0s; 2.5s" passes;
     * "indefinite" passes only when allowed; event names such as "click" fail.
     */
    private fun safeSvgTimeList(value: String, allowIndefinite: Boolean = false): Boolean {
        val number = "[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:h|min|s|ms)?"
        val token = if (allowIndefinite) "(?:indefinite|$number)" else number
        return Regex("^\\s*$token(?:\\s*;\\s*$token)*\\s*$", RegexOption.IGNORE_CASE).matches(value)
    }

    /**
     * Numbers separated by commas or spaces, with groups separated by ';' or, when allowSemicolon
     * is false, by ','. keyTimes "0;0.5;1" and keySplines "0 0 1 1; .5 0 .5 1" both pass.
     */
    private fun safeSvgNumberList(value: String, allowSemicolon: Boolean = true): Boolean {
        val ending = if (allowSemicolon) "\\s*;\\s*" else "\\s*,\\s*"
        return Regex("^\\s*[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:\\s*,?\\s*[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))*(?:$ending[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:\\s*,?\\s*[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))*)*\\s*$").matches(value)
    }

    /**
     * Called before this element's attributes are renamed, which is why attributeName is looked up
     * under both spellings.
     */
    private fun isSafeSvgAnimationElement(element: Element): Boolean {
        val tag = element.tagName().lowercase()
        val property = element.attr("attributeName").ifBlank { element.attr("attributename") }.trim().lowercase()
        if (property !in safeSvgAnimationProperties) return false
        // animateTransform may target only transform, and its type must be one of the listed
        // transform functions.
        if (tag == "animatetransform" && property != "transform") return false
        val type = element.attr("type").trim().lowercase()
        if (type.isNotEmpty() && type !in setOf("translate", "scale", "rotate", "skewx", "skewy", "matrix")) return false
        val values = listOf("values", "from", "to", "by").map(element::attr).filter(String::isNotEmpty)
        // At least one of values, from, to or by must be present, and every one present must pass
        // the value check for the property.
        if (values.isEmpty() || values.any { !safeSvgAnimationValue(property, it) }) return false
        if (listOf("begin", "end").any { element.attr(it).isNotEmpty() && !safeSvgTimeList(element.attr(it)) }) return false
        if (element.attr("dur").isNotEmpty() && !safeSvgTimeList(element.attr("dur"), allowIndefinite = true)) return false
        if (element.attr("min").isNotEmpty() && !safeSvgTimeList(element.attr("min"))) return false
        if (element.attr("max").isNotEmpty() && !safeSvgTimeList(element.attr("max"))) return false
        if (element.attr("repeatDur").isNotEmpty() && !safeSvgTimeList(element.attr("repeatDur"), allowIndefinite = true)) return false
        val repeatCount = element.attr("repeatCount")
        if (repeatCount.isNotEmpty() && !repeatCount.equals("indefinite", true) && !repeatCount.matches(Regex("^\\s*[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)\\s*$"))) return false
        if (element.attr("keyTimes").isNotEmpty() && !safeSvgNumberList(element.attr("keyTimes"))) return false
        if (element.attr("keySplines").isNotEmpty() && !safeSvgNumberList(element.attr("keySplines"))) return false
        if (element.attr("calcMode").isNotEmpty() && element.attr("calcMode").lowercase() !in setOf("discrete", "linear", "paced", "spline")) return false
        // On animation elements fill is the end-state keyword, freeze or remove, so a paint value
        // such as red makes the animation unsafe.
        if (element.attr("fill").isNotEmpty() && element.attr("fill").lowercase() !in setOf("freeze", "remove")) return false
        if (element.attr("additive").isNotEmpty() && element.attr("additive").lowercase() !in setOf("replace", "sum")) return false
        if (element.attr("accumulate").isNotEmpty() && element.attr("accumulate").lowercase() !in setOf("none", "sum")) return false
        if (element.attr("restart").isNotEmpty() && element.attr("restart").lowercase() !in setOf("always", "never", "whennotactive")) return false
        return true
    }
}
