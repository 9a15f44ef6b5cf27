package com.dorralin.moji.data

import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

/**
 * Base URL the reader loads a clip's HTML with: the clip's own http(s) address, so relative links
 * resolve against the original page. Anything else gets a fixed local origin.
 */
fun readerBaseUrl(url: String?): String {
    val trimmed = url?.trim().orEmpty()
    return if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
        trimmed
    } else {
        "https://moji.local/"
    }
}

private val annotationColorClasses = mapOf(
    "#c8e6d4" to "annotation-green",
    "#a8c8f5" to "annotation-blue",
    "#efc3cf" to "annotation-rose",
    "#d6c6ed" to "annotation-violet",
    "#f2c6a0" to "annotation-orange",
)

/**
 * Draws saved annotations into the HTML as the same marks the reader's page script makes
 * (mark.moji-annotation-highlight with data-annotation-id, colour class and note marker), so they
 * show without waiting for the script. The quote is looked up in the body's text; with several
 * occurrences the one nearest the stored position wins. A quote that is not found is skipped.
 */
fun renderReadOnlyHighlights(html: String, annotations: List<AnnotationRecord>): String {
    if (annotations.isEmpty() || html.isBlank()) return html
    val document = Jsoup.parseBodyFragment(html)
    document.outputSettings().prettyPrint(false)
    val body = document.body()
    var changed = false
    for (annotation in annotations) {
        if (annotation.quote.isBlank()) continue
        val nodes = textNodes(body)
        val fullText = nodes.joinToString("") { it.wholeText }
        val start = nearestOccurrence(fullText, annotation.quote, annotation.position) ?: continue
        val end = start + annotation.quote.length
        val hasColor = annotation.color.isNotBlank() && annotation.color != "none"
        val hasNote = !annotation.note.isNullOrBlank()
        var cursor = 0
        val spans = mutableListOf<Triple<TextNode, Int, Int>>()
        for (node in nodes) {
            val text = node.wholeText
            val nodeEnd = cursor + text.length
            if (nodeEnd > start && cursor < end) {
                spans += Triple(node, maxOf(0, start - cursor), minOf(text.length, end - cursor))
            }
            cursor = nodeEnd
            if (cursor >= end) break
        }
        for ((node, from, to) in spans) {
            if (from >= to) continue
            val text = node.wholeText
            val mark = Element("mark")
                .addClass("moji-annotation-highlight")
                .attr("data-annotation-id", annotation.id)
                .text(text.substring(from, to))
            if (hasNote) mark.addClass("moji-annotation-noteonly")
            if (hasColor) {
                mark.addClass(annotationColorClasses[annotation.color.lowercase()] ?: "annotation-yellow")
                mark.attr("style", "background-color:${annotation.color} !important")
            }
            node.before(TextNode(text.substring(0, from)))
            node.before(mark)
            node.before(TextNode(text.substring(to)))
            node.remove()
            changed = true
        }
    }
    return if (changed) body.html() else html
}

private fun textNodes(root: Element): List<TextNode> {
    val result = mutableListOf<TextNode>()
    root.traverse { node, _ ->
        if (node is TextNode) {
            val parent = node.parent() as? Element
            if (parent == null || parent.closest("script,style,noscript") == null) result += node
        }
    }
    return result
}

private fun nearestOccurrence(text: String, quote: String, position: Int?): Int? {
    var index = text.indexOf(quote)
    if (index < 0) return null
    if (position == null || position < 0) return index
    var best = index
    while (index >= 0) {
        if (kotlin.math.abs(index - position) < kotlin.math.abs(best - position)) best = index
        index = text.indexOf(quote, index + 1)
    }
    return best
}
