/*
 * Small shared helpers: HTML escaping, a check for whether a note or color holds annotation
 * content, and a clip edit time that always moves forward.
 */
package com.dorralin.moji.data

/**
 * The ampersand is replaced first, so the entities added by the later replacements are not escaped
 * a second time.
 */
internal fun String.escapeHtml(): String = this
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&#39;")

/**
 * A color counts only if it is not blank and not "none" in any letter case, so " None " adds no
 * content.
 */
fun hasAnnotationContent(note: String?, color: String): Boolean =
    !note.isNullOrBlank() || color.trim().lowercase().let { it.isNotEmpty() && it != "none" }

// Always moves past the previous timestamp so the edit is seen as newer, even with clock skew.
fun nextClipUpdatedAt(savedAt: Long, updatedAt: Long, at: Long = System.currentTimeMillis()): Long =
    maxOf(at, (updatedAt.takeIf { it > 0 } ?: savedAt) + 1)
