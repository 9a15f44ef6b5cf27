/*
 * Stores one highlight on a clip: its quote, optional note, color and text position.
 */
package com.dorralin.moji.data

data class AnnotationRecord(
    val id: String,
    val clipId: String,
    val quote: String,
    val note: String?,
    val color: String,
    val position: Int?,
    val createdAt: Long,
)
