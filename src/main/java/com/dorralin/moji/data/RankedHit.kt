package com.dorralin.moji.data

/**
 * Private top-level class, visible only within this file.
 */
private data class RankedHit(val key: String, val timestamp: Long, val score: Int, val match: SearchMatch)
