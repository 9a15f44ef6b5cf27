/*
 * Pairs a block style value with its display label and a level that may be null.
 */
package com.dorralin.moji.ui

internal data class NoteBlockStyleOption(
    val value: String,
    val label: String,
    val level: Int?,
)
