package com.dorralin.moji.data

import kotlin.math.abs

/**
 * Re-derives a highlight's text offset after the text it points into has changed.
 *
 * [quote] is the highlighted snippet itself; it is relocated in [newText].
 *
 * - Returns null when [quote] is blank or no longer occurs.
 * - When [quote] occurs exactly once that offset is the answer.
 * - When it occurs several times, choose the occurrence nearest the proportionally scaled old offset,
 *   so a repeated short quote keeps pointing at roughly the same passage.
 */
fun reanchorPosition(quote: String, previous: Int?, oldText: String, newText: String): Int? {
    if (quote.isBlank()) {
        return null
    }

    val occurrences = buildList {
        var from = 0
        while (from <= newText.length) {
            val index = newText.indexOf(quote, from)
            if (index < 0) break
            add(index)
            // Advancing past the whole match counts only non-overlapping occurrences. The minimum
            // step of 1 ensures the scan always moves forward.
            from = index + quote.length.coerceAtLeast(1)
        }
    }
    if (occurrences.isEmpty()) {
        return null
    }
    // Without a previous offset or old text there is nothing to scale from, and an empty oldText
    // would divide by zero.
    if (occurrences.size == 1 || previous == null || oldText.isEmpty()) {
        return occurrences.first()
    }

    // For example, previous 50 in 100 old characters and 200 new characters gives 100.0. Ties keep
    // the earliest occurrence.
    val scaled = previous.toDouble() / oldText.length * newText.length
    return occurrences.minByOrNull { abs(it - scaled) }
}
