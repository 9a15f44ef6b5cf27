/*
 * Describes one recorded change to an entity, with the device that made it, its version vector and
 * an optional content hash.
 */
package com.dorralin.moji.data

data class SyncState(
    val entityType: String,
    val entityId: String,
    val operation: String,
    val payload: String?,
    val modifiedAt: Long,
    val sourceDevice: String,
    val versionVector: Map<String, Int>,
    val contentHash: String? = null
) {
    // Compares the change itself, ignoring the entity identity and the content hash.
    fun sameAs(other: SyncState): Boolean {
        // Map equality means the vectors match only when they have identical keys and counts.
        return operation == other.operation &&
            payload == other.payload &&
            modifiedAt == other.modifiedAt &&
            sourceDevice == other.sourceDevice &&
            versionVector == other.versionVector
    }
}
