/*
 * Describes one device linked by entitlementId; every field is required, and both times are stored
 * as Long values.
 */
package com.dorralin.moji.data

data class AccountDeviceInfo(
    val id: String,
    val entitlementId: String,
    val name: String,
    val platform: String,
    val appVersion: String,
    val status: String,
    val activatedAt: Long,
    val lastSeenAt: Long,
)
