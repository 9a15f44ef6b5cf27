/*
 * A heading choice: stored value, display label and optional badge text.
 */
package com.dorralin.moji.ui

internal data class NoteHeadingOption(
    val value: String,
    val label: String,
    val badge: String?,
)
