/*
 * Pairs a string value with a flag marking whether it names a category.
 */
package com.dorralin.moji.ui

internal data class NavigationEditTarget(
    val category: Boolean,
    val value: String,
)
