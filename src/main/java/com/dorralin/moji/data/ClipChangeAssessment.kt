package com.dorralin.moji.data

import org.jsoup.Jsoup

/**
 * How much a re-fetched article differs from the stored clip. significant asks for confirmation
 * before the clip is overwritten; reason is null when it is not significant. Lengths count the
 * non-whitespace characters of the text, similarity runs from 0 to 1.
 */
data class ClipChangeAssessment(
    val significant: Boolean,
    val reason: ClipChangeReason?,
    val oldTextLength: Int,
    val newTextLength: Int,
    val similarity: Double,
)

private const val MIN_SIMILARITY = 0.5
private const val MAX_COMPARED_CHARS = 20_000

/**
 * Compares the text of two clip bodies. An empty new text is EMPTY; a new text under half the old
 * length, or a character-bigram similarity under 0.5, is LARGE_CHANGE. Otherwise an empty old text
 * needs no confirmation.
 */
fun assessClipContentChange(oldContentHtml: String, newContentHtml: String): ClipChangeAssessment {
    val oldText = Jsoup.parseBodyFragment(oldContentHtml).text().filterNot(Char::isWhitespace)
    val newText = Jsoup.parseBodyFragment(newContentHtml).text().filterNot(Char::isWhitespace)
    if (newText.isEmpty()) {
        return ClipChangeAssessment(true, ClipChangeReason.EMPTY, oldText.length, 0, 0.0)
    }
    if (oldText.isEmpty()) return ClipChangeAssessment(false, null, 0, newText.length, 0.0)
    val similarity = bigramSimilarity(oldText.take(MAX_COMPARED_CHARS), newText.take(MAX_COMPARED_CHARS))
    val significant = similarity < MIN_SIMILARITY || newText.length * 2 < oldText.length
    return ClipChangeAssessment(
        significant = significant,
        reason = ClipChangeReason.LARGE_CHANGE.takeIf { significant },
        oldTextLength = oldText.length,
        newTextLength = newText.length,
        similarity = similarity,
    )
}

// Dice coefficient over the multisets of adjacent character pairs; equal texts give 1.0.
private fun bigramSimilarity(first: String, second: String): Double {
    if (first == second) return 1.0
    if (first.length < 2 || second.length < 2) return 0.0
    val counts = HashMap<String, Int>()
    first.windowed(2).forEach { counts[it] = (counts[it] ?: 0) + 1 }
    var shared = 0
    second.windowed(2).forEach { pair ->
        val left = counts[pair] ?: 0
        if (left > 0) {
            shared += 1
            counts[pair] = left - 1
        }
    }
    return 2.0 * shared / (first.length - 1 + second.length - 1)
}
