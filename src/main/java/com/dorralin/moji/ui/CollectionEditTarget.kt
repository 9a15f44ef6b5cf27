/*
 * Pairs an edited value with a flag telling whether it is a category.
 */
package com.dorralin.moji.ui

internal data class CollectionEditTarget(
    val category: Boolean,
    val value: String,
)
