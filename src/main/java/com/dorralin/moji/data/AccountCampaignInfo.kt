/*
 * Carries referral and theme-access campaign fields; all fields are required, though both
 * timestamps may be null.
 */
package com.dorralin.moji.data

data class AccountCampaignInfo(
    val referralCode: String,
    val referralLink: String,
    val successfulInvites: Int,
    val rewardGranted: Boolean,
    val themeAccess: String,
    val themeAccessLabel: String,
    val activatedAt: Long?,
    val standardAvailableAt: Long?,
)
