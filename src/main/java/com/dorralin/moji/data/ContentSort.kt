/*
 * Enumerates the six sort orders that content can be requested in.
 */
package com.dorralin.moji.data

enum class ContentSort {
    RECENT,
    OLDEST,
    UPDATED,
    TITLE,
    STARRED,
    MANUAL,
}
