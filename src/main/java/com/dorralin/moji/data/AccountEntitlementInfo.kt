/*
 * Holds one entitlement parsed from a profile; createdAt is epoch milliseconds.
 */
package com.dorralin.moji.data

data class AccountEntitlementInfo(
    val id: String,
    val product: String,
    val kind: String,
    val status: String,
    val source: String,
    val maxDevices: Int,
    val createdAt: Long,
)
