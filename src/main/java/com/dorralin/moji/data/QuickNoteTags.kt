package com.dorralin.moji.data

import org.json.JSONArray

// Tag chip colors as ARGB values, picked by a deterministic hash of the tag.
// LIGHT is for light surfaces, DARK for dark surfaces.

val QUICK_NOTE_TAG_COLORS_LIGHT: LongArray = longArrayOf(
    4288305731L,
    4283398754L,
    4283789205L,
    4288049446L,
    4286076799L,
    4288435052L,
    4282481785L,
    4284968824L,
)

/**
 * Same size as the light palette, so a tag gets the same index in both.
 */
val QUICK_NOTE_TAG_COLORS_DARK: LongArray = longArrayOf(
    4292320132L,
    4287611558L,
    4287870170L,
    4292062315L,
    4290223561L,
    4292254123L,
    4286560691L,
    4289376954L,
)

const val MAX_QUICK_NOTE_TAGS = 8
const val MAX_QUICK_NOTE_TAG_LENGTH = 20

// Collapse whitespace, trim, slice 20, drop empty, cap 8 unique (in order).
fun normalizeQuickNoteTags(values: Iterable<String>?): List<String> {
    if (values == null) return emptyList()
    val out = LinkedHashSet<String>()
    for (raw in values) {
        val tag = raw.replace(Regex("\\s+"), " ").trim().take(MAX_QUICK_NOTE_TAG_LENGTH)
        if (tag.isEmpty()) continue
        out.add(tag)
        // Checked after adding, so at most 8 tags are kept and later input is ignored.
        if (out.size >= MAX_QUICK_NOTE_TAGS) break
    }
    return out.toList()
}

fun parseQuickNoteTags(json: String?): List<String> {
    val raw = json?.trim().orEmpty()
    if (raw.isEmpty()) return emptyList()
    return runCatching {
        val arr = JSONArray(raw)
        normalizeQuickNoteTags((0 until arr.length()).map { arr.optString(it) })
    }.getOrDefault(emptyList())
}

fun quickNoteTagsJson(tags: Iterable<String>): String = JSONArray(normalizeQuickNoteTags(tags)).toString()

// Deterministic hash over a palette. `dark` picks the dark palette.
fun quickNoteTagColor(tag: String, dark: Boolean = false): Long {
    var hash = 0
    // Equals hash * 31 + code, with Int overflow wrapping; for "ab": 97 * 31 + 98 = 3105, and 3105
    // % 8 = 1.
    for (ch in tag) hash = (hash shl 5) - hash + ch.code
    val palette = if (dark) QUICK_NOTE_TAG_COLORS_DARK else QUICK_NOTE_TAG_COLORS_LIGHT
    // Widened to Long before abs, since abs(Int.MIN_VALUE) is still negative and would give a
    // negative index.
    val index = (kotlin.math.abs(hash.toLong()) % palette.size).toInt()
    return palette[index]
}

// Suggestion matching: with no query, the (order-preserving) tags capped at [limit] when given;
// with a query, prefix matches then substring matches in original order.
fun matchQuickNoteTagSuggestions(
    entries: List<Pair<String, Int>>,
    query: String,
    limit: Int? = null,
): List<Pair<String, Int>> {
    if (limit != null && limit <= 0) return emptyList()
    val needle = query.trim().lowercase()
    if (needle.isEmpty()) return if (limit != null) entries.take(limit) else entries
    val startsWith = ArrayList<Pair<String, Int>>()
    val contains = ArrayList<Pair<String, Int>>()
    for (entry in entries) {
        val name = entry.first.lowercase()
        when {
            // Prefix wins, so each entry lands in only one bucket.
            name.startsWith(needle) -> startsWith.add(entry)
            name.contains(needle) -> contains.add(entry)
        }
    }
    val all = startsWith + contains
    return if (limit != null) all.take(limit) else all
}
