/*
 * Immutable record of one clip or annotation reference held as plain strings; the highlight and
 * note flags default to false.
 */
package com.dorralin.moji.ui

data class ClipReferenceCandidate(
    val kind: String,
    val clipId: String,
    val annotationId: String,
    val title: String,
    val source: String,
    val url: String,
    val text: String,
    val comment: String,
    val hasHighlight: Boolean = false,
    val hasNote: Boolean = false,
)
