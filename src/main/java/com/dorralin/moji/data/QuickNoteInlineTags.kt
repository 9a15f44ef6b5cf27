package com.dorralin.moji.data

// Inline #tag parsing: a tag is a `#word` in the content, never a stored field.

// A tag is `#` followed by 1-20 non-whitespace chars, at the start or after whitespace, ending at whitespace or the end.
private val INLINE_TAG = Regex("""(?:^|\s)#([^\s]{1,20})(?=\s|$)""")

fun parseInlineQuickNoteTags(content: String): List<String> =
    normalizeQuickNoteTags(INLINE_TAG.findAll(content).map { it.groupValues[1] }.toList())

/**
 * Counts distinct raw matches without normalizing or the 8-tag cap, so ten different tags give 10
 * while parsing returns 8.
 */
fun countInlineQuickNoteTags(content: String): Int =
    INLINE_TAG.findAll(content).map { it.groupValues[1] }.toSet().size

/**
 * The tag token under the caret, or null. [caret] is the cursor index in [content]; the token must
 * start at the beginning or after whitespace, and the rest of `#token` up to the caret must be
 * whitespace-free and <= 20 chars.
 */
fun activeInlineTagToken(content: String, caret: Int): InlineTagToken? {
    if (caret <= 0 || caret > content.length) return null
    val before = content.substring(0, caret)
    val hash = before.lastIndexOf('#')
    if (hash < 0) return null
    // A `#` glued to a preceding character, as in `a#b`, does not start a tag.
    if (hash > 0 && !before[hash - 1].isWhitespace()) return null
    val query = before.substring(hash + 1)
    // Same 20-char limit as the regex; an empty query (caret right after `#`) still yields a
    // token.
    if (query.length > 20) return null
    if (query.any { it.isWhitespace() }) return null
    return InlineTagToken(hash, caret, query)
}

/**
 * Append inline tags as a trailing `#tag #tag2` line (once each, in order), skipping tags already
 * present in the content.
 */
fun inlineQuickNoteTags(content: String, tags: List<String>): String {
    val existing = parseInlineQuickNoteTags(content)
    val missing = normalizeQuickNoteTags(tags).filter { it !in existing }
    if (missing.isEmpty()) return content
    // Trimmed first so the tag line follows the text after exactly one newline.
    val base = content.trimEnd()
    val trailing = missing.joinToString(" ") { "#$it" }
    return if (base.isNotEmpty()) "$base\n$trailing" else trailing
}

/**
 * Swap the token's query for [tag] and add a space AFTER the token, so the token is ended before
 * the following text.
 */
fun replaceInlineTagToken(content: String, token: InlineTagToken, tag: String): String =
    content.substring(0, token.start) + "#$tag " + content.substring(token.end)

/**
 * Remove bare #tags from the note body. Deletes each matched `#word` together with the whitespace
 * before it, then collapses 3+ consecutive newlines to a single blank line and trims the edges.
 */
fun stripInlineQuickNoteTags(content: String): String =
    INLINE_TAG.replace(content, "")
        .replace(Regex("\\n{3,}"), "\n\n")
        .trim()
