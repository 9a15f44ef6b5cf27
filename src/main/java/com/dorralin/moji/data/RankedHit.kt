package com.dorralin.moji.data

/**
 * A document that matched a search, with its score and match details.
 */
internal data class RankedHit(val key: String, val timestamp: Long, val score: Int, val match: SearchMatch)
