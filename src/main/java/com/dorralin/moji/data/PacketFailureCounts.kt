/*
 * Pairs a count of failed packets with a count of quarantined ones.
 */
package com.dorralin.moji.data

internal data class PacketFailureCounts(
    val failed: Int,
    val quarantined: Int
)
