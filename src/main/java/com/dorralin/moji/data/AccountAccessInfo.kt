/*
 * Holds account access flags; by default writing, syncing and pushing are denied, pulling is
 * allowed, and there is no expiry.
 */
package com.dorralin.moji.data

data class AccountAccessInfo(
    val paidActive: Boolean = false,
    val canWrite: Boolean = false,
    val canSync: Boolean = false,
    val canPush: Boolean = false,
    val canPull: Boolean = true,
    val reason: String = "",
    val expiresAt: Long? = null,
    val clientTrialMayOverride: Boolean = false,
)
