/*
 * Ties one result key to its SearchMatch value for a search.
 */
package com.dorralin.moji.data

data class IndexedSearchHit(
    val key: String,
    val match: SearchMatch
)
