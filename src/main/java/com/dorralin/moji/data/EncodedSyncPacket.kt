/*
 * Groups encoded sync bytes with their packet id, createdAt and toSeq.
 */
package com.dorralin.moji.data

data class EncodedSyncPacket(
    val packetId: String,
    val createdAt: Long,
    val toSeq: Long,
    val bytes: ByteArray,
)
