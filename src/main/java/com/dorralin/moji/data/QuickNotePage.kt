package com.dorralin.moji.data

/**
 * One page of notes: the items, the total count and whether more pages follow.
 */
data class QuickNotePage(val items: List<QuickNote>, val total: Int, val hasMore: Boolean)
