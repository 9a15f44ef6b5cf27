/*
 * Pairs a device revision string with its updatedAt timestamp.
 */
package com.dorralin.moji.data

data class HeadDeviceSummary(
    val revision: String,
    val updatedAt: Long,
)
