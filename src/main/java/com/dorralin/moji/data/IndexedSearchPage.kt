/*
 * Holds a list of hits plus a total count stored independently of the list's size.
 */
package com.dorralin.moji.data

data class IndexedSearchPage(
    val hits: List<IndexedSearchHit>,
    val total: Int
)
