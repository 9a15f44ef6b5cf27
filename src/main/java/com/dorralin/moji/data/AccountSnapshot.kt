/*
 * Holds one immutable view of the account: the session, oldest active Android entitlement,
 * devices, campaign, trial window and derived access flags. The defaults describe a disconnected
 * account.
 */
package com.dorralin.moji.data

data class AccountSnapshot(
    val connected: Boolean = false,
    val email: String = "",
    val activeAndroidEntitlement: AccountEntitlementInfo? = null,
    val devices: List<AccountDeviceInfo> = emptyList(),
    val campaign: AccountCampaignInfo? = null,
    val trialStartedAt: Long = 0L,
    val trialEndsAt: Long = 0L,
    val writeAccess: Boolean = false,
    val access: AccountAccessInfo? = null,
    val devicePool: AccountDevicePoolInfo? = null,
    val deviceRegistrationError: String? = null,
    val currentDeviceId: String = "",
    val currentDeviceStatus: String = "none",
)
