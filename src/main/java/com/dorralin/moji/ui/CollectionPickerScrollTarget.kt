/*
 * Names the two sections, categories or tags, the collection picker scrolls to.
 */
package com.dorralin.moji.ui

internal enum class CollectionPickerScrollTarget {
    CATEGORIES,
    TAGS
}
