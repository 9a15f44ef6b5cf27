package com.dorralin.moji.ui

/**
 * File-private; data-class equality compares both category and value.
 */
private data class NavigationEditTarget(
    val category: Boolean,
    val value: String,
)
