/*
 * Holds a nullable revision, its update time, and a snapshot flag that defaults to false.
 */
package com.dorralin.moji.data

internal data class PendingHeadPublish(
    val revision: String?,
    val updatedAt: Long,
    val snapshot: Boolean = false
)
