/*
 * Draws text with case-insensitive highlights for the words of a search query, and provides
 * helpers that count matches and cut a snippet around the first match. searchTerms turns the query
 * into distinct lowercase terms, and every other function here builds on it. matchRanges and
 * queryOccurrences both scan the lowercased text with indexOf. HighlightedText turns the ranges
 * from matchRanges into styled spans.
 */
package com.dorralin.moji.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun HighlightedText(
    text: String,
    query: String,
    style: TextStyle,
    color: Color = Color.Unspecified,
    maxLines: Int
) {
    val terms = searchTerms(query)
    // A blank query draws plain text with the same ellipsis overflow, and reads no theme colors.
    if (terms.isEmpty()) {
        Text(
            text = text,
            style = style,
            color = color,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis
        )
        return
    }
    val highlightBackground = MaterialTheme.colorScheme.tertiaryContainer
    val highlightForeground = MaterialTheme.colorScheme.onTertiaryContainer
    val highlightStyle = SpanStyle(
        color = highlightForeground,
        background = highlightBackground,
        fontWeight = FontWeight.SemiBold
    )
    // The spans are rebuilt only when the text, the terms or the style changes; the terms list is
    // compared by equality.
    val annotated = remember(text, terms, highlightStyle) {
        buildAnnotatedString {
            append(text)
            // IntRange is inclusive, so last + 1 gives addStyle its exclusive end.
            matchRanges(text, terms).forEach { range ->
                addStyle(highlightStyle, range.first, range.last + 1)
            }
        }
    }
    Text(
        text = annotated,
        style = style,
        color = color,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * For example, "  Foo bar foo" gives ["foo", "bar"], and a blank query gives an empty list.
 */
fun searchTerms(query: String): List<String> = query.trim()
    .lowercase()
    .split(Regex("\\s+"))
    .filter { it.isNotBlank() }
    .distinct()

// Longer terms claim their ranges first; later matches overlapping an existing range are skipped.
fun matchRanges(text: String, terms: List<String>): List<IntRange> {
    val result = mutableListOf<IntRange>()
    val lowercaseText = text.lowercase()
    terms.sortedByDescending { it.length }.forEach { term ->
        var startIndex = 0
        while (startIndex < lowercaseText.length) {
            val index = lowercaseText.indexOf(term, startIndex)
            if (index < 0) break
            val range = index until index + term.length
            // Inclusive overlap test: an existing 2..5 blocks a new 4..6, because 4 <= 5 and 2 <=
            // 6.
            if (result.none { range.first <= it.last && it.first <= range.last }) result.add(range)
            // Each search resumes after a match, so "aa" in "aaaa" is found at 0 and 2 only.
            startIndex = index + term.length.coerceAtLeast(1)
        }
    }
    return result.sortedBy { it.first }
}

// Counts matches of every term, at most 300 per term.
fun queryOccurrences(text: String, query: String): Int {
    val terms = searchTerms(query)
    return terms.sumOf { term ->
        val lowercaseText = text.lowercase()
        var count = 0
        var startIndex = 0
        // The 300 cap bounds the work for very frequent short terms.
        while (startIndex < lowercaseText.length && count < 300) {
            val index = lowercaseText.indexOf(term, startIndex)
            if (index < 0) break
            count += 1
            startIndex = index + term.length.coerceAtLeast(1)
        }
        count
    }
}

fun matchingSnippet(text: String, query: String, maxLength: Int = 150): String {
    val normalized = text.replace(Regex("\\s+"), " ").trim()
    // Text that already fits is returned whole, with its whitespace collapsed.
    if (normalized.length <= maxLength) return normalized
    val lowercaseText = normalized.lowercase()
    val firstIndex = searchTerms(query).mapNotNull { term ->
        lowercaseText.indexOf(term).takeIf { it >= 0 }
    }.minOrNull() ?: 0
    // This puts the first hit about a third into the window: with maxLength 150 and firstIndex
    // 400, start is 350.
    val start = (firstIndex - maxLength / 3).coerceAtLeast(0)
    val end = (start + maxLength).coerceAtMost(normalized.length)
    // Near the end, the window is shifted back: with length 420 and start 350, end is 420, so
    // adjustedStart is 270.
    val adjustedStart = if (end - start < maxLength) (end - maxLength).coerceAtLeast(0) else start
    val prefix = if (adjustedStart > 0) "…" else ""
    val suffix = if (end < normalized.length) "…" else ""
    return prefix + normalized.substring(adjustedStart, end).trim() + suffix
}
