package com.dorralin.moji.data

import java.time.Instant
import org.json.JSONObject

// Returns 0 when the value is not a valid ISO-8601 instant.
fun parseAccountTimestamp(value: String): Long =
    runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)

fun accountAccessFromJson(
    json: JSONObject?,
    now: Long = System.currentTimeMillis(),
): AccountAccessInfo? {
    json ?: return null

    // A missing or blank expiresAt gives null, and an unparsable one gives 0; neither counts as
    // expired.
    val accessExpiresAt = json.optString("expiresAt").takeIf { it.isNotBlank() }?.let(::parseAccountTimestamp)
    // The expiry is inclusive: an expiresAt equal to now already counts as expired.
    val expired = accessExpiresAt != null && accessExpiresAt > 0L && accessExpiresAt <= now
    // Expiry overrides the server flags: read-only with pull kept, and a client trial may still
    // grant write.
    if (expired) {
        return AccountAccessInfo(
            canWrite = false,
            canSync = false,
            canPush = false,
            canPull = true,
            paidActive = false,
            reason = "access_expired",
            accessExpiresAt = accessExpiresAt,
            clientTrialMayOverride = true,
        )
    }

    // If a key is absent, canPull defaults to true and every other permission to false.
    return AccountAccessInfo(
        canWrite = json.optBoolean("canWrite", false),
        canSync = json.optBoolean("canSync", false),
        canPush = json.optBoolean("canPush", false),
        canPull = json.optBoolean("canPull", true),
        paidActive = json.optBoolean("paidActive", false),
        reason = json.optString("reason"),
        accessExpiresAt = accessExpiresAt,
        clientTrialMayOverride = json.optBoolean("clientTrialMayOverride", false),
    )
}

fun effectiveAccountWriteAccess(
    activeAndroidEntitlement: AccountEntitlementInfo?,
    currentDeviceStatus: String,
    trialEndsAt: Long,
    now: Long = System.currentTimeMillis(),
    access: AccountAccessInfo? = null,
): Boolean {
    // Server access takes precedence over local entitlement state. A paid answer is final;
    // otherwise an override grants write only while now < trialEndsAt.
    if (access != null) {
        if (access.paidActive) return access.canWrite
        if (access.clientTrialMayOverride) return now < trialEndsAt
        return access.canWrite
    }
    return if (activeAndroidEntitlement != null) {
        currentDeviceStatus == "active"
    } else {
        now < trialEndsAt
    }
}

/**
 * Without server access, sync follows writeAccess.
 */
fun effectiveAccountSyncAccess(
    account: AccountSnapshot,
    now: Long = System.currentTimeMillis(),
): Boolean {
    val access = account.access
    if (access != null) {
        if (access.paidActive) return access.canSync
        if (access.clientTrialMayOverride) return now < account.trialEndsAt
        return access.canSync
    }
    return account.writeAccess
}

fun effectiveAccountPushAccess(
    account: AccountSnapshot,
    now: Long = System.currentTimeMillis(),
): Boolean {
    val access = account.access
    if (access != null) {
        if (access.paidActive) return access.canPush
        if (access.clientTrialMayOverride) return now < account.trialEndsAt
        return access.canPush
    }
    return account.writeAccess
}

fun shouldShowAccountStatusBanner(account: AccountSnapshot): Boolean =
    !account.connected ||
        account.activeAndroidEntitlement == null ||
        account.currentDeviceStatus != "active"

fun activeAndroidDeviceCount(account: AccountSnapshot): Int {
    val entitlementId = account.activeAndroidEntitlement?.id ?: return 0
    return account.devices.count { device ->
        device.entitlementId == entitlementId && device.status == "active"
    }
}

/**
 * A pool with limit > 0 takes precedence over maxDevices. An active current device is never over
 * the limit, e.g. limit 3, activeCount 3, status "none" gives true.
 */
fun accountAndroidDeviceLimitReached(account: AccountSnapshot): Boolean {
    account.devicePool?.takeIf { it.limit > 0 }?.let { pool ->
        return account.currentDeviceStatus != "active" && pool.activeCount >= pool.limit
    }

    val entitlement = account.activeAndroidEntitlement ?: return false
    return account.currentDeviceStatus != "active" &&
        activeAndroidDeviceCount(account) >= entitlement.maxDevices
}
