/*
 * Keeps local account state in step with a remote account service and turns its JSON profiles into
 * AccountSnapshot values. Every network call goes through the private request helper, which adds
 * the bearer token and stored device id when a session exists. Most state-changing calls end in
 * refreshProfile. That call caches the raw profile, registers this device when an active Android
 * entitlement allows it, and reloads once more if that produced a new device id. SecurePreferences
 * holds the shared state: token, expiry, device id, public key, cached profile and trial start.
 * The top-level functions derive write, sync, push and device-limit answers from a snapshot.
 */
package com.dorralin.moji.data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import com.dorralin.moji.BuildConfig
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the application context is handed to SecurePreferences; the given context is used for the
 * package lookup in init.
 */
class AccountRepository(private val context: Context) {
    private val preferences = SecurePreferences(context.applicationContext)
    /**
     * One client serves all calls. A connect that takes over 15 seconds or a read stalled for over
     * 30 fails, and request passes that on as an exception.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    init {
        // The trial start is written only when no positive value is stored, so later instances
        // keep the first recorded date.
        if (preferences.accountTrialStartedAt() <= 0L) {
            val firstInstallTime = runCatching {
                // Android 13 and later use the PackageInfoFlags overload; older releases use the
                // deprecated int-flag call.
                val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.PackageInfoFlags.of(0),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(context.packageName, 0)
                }
                // The package's first install time becomes the trial start; if the lookup throws,
                // the current time is used instead.
                info.firstInstallTime
            }.getOrDefault(System.currentTimeMillis())
            preferences.saveTrialStartedAt(firstInstallTime)
        }
    }

    /**
     * Asks the service to send a login code and returns nothing; like every request call, it
     * throws on a non-success response.
     */
    suspend fun requestCode(email: String) {
        val normalizedEmail = normalizeAccountEmail(email)
        request(
            path = "/v1/auth/mobile/request",
            method = "POST",
            body = JSONObject().put("email", normalizedEmail),
        )
    }

    /**
     * Exchanges the code for a session. It stores the token, email, expiry and the oldest active
     * Android entitlement id, tries to register this device, then returns a fresh profile.
     */
    suspend fun verifyCode(email: String, code: String, referralCode: String = ""): AccountSnapshot {
        val normalizedEmail = normalizeAccountEmail(email)
        val payload = JSONObject()
            .put("email", normalizedEmail)
            .put("code", code.trim())
            .put("referralCode", referralCode.trim())
        val body = request(
            path = "/v1/auth/mobile/verify",
            method = "POST",
            body = payload,
        )
        val token = body.optString("accessToken")
        // A missing or malformed expiresAt becomes 0, which snapshotFromProfile treats as a
        // session that never expires.
        val expiresAt = parseAccountTimestamp(body.optString("expiresAt"))
        // A response without a profile still yields a snapshot, just with no entitlements or
        // devices.
        val profile = body.optJSONObject("profile") ?: JSONObject()
        val snapshot = snapshotFromProfile(profile, token, normalizedEmail, expiresAt)
        preferences.saveAccountSession(
            token = token,
            email = normalizedEmail,
            expiresAt = expiresAt,
            entitlementId = snapshot.activeAndroidEntitlement?.id.orEmpty(),
        )
        // Registering before the refresh means the profile fetched next can already include this
        // device. refreshProfile runs the same registration check again and carries its own error.
        registerDeviceIfPossible(
            token = token,
            entitlement = snapshot.activeAndroidEntitlement,
            currentDeviceStatus = snapshot.currentDeviceStatus,
        )
        // If the refresh fails, the login still stands: the pre-refresh snapshot is returned with
        // the failure message in deviceRegistrationError.
        return runCatching { refreshProfile() }.getOrElse { error ->
            snapshot.copy(deviceRegistrationError = error.message)
        }
    }

    /**
     * Fetches /v1/me and folds it into a snapshot. With no stored token it makes no network call
     * and returns what the cache gives.
     */
    suspend fun refreshProfile(): AccountSnapshot {
        val token = preferences.accountAccessToken()
        if (token.isBlank()) return snapshotFromCache()
        val profile = request(
            path = "/v1/me",
            method = "GET",
            token = token,
        )
        val snapshot = snapshotFromProfile(
            profile = profile,
            token = token,
            fallbackEmail = preferences.accountEmail(),
            expiresAt = preferences.accountExpiresAt(),
        )
        // The raw profile is cached so snapshot() can rebuild the same view without a network
        // call.
        preferences.saveAccountProfileJson(profile.toString())
        // A snapshot without a campaign stores "locked" as the theme access.
        preferences.saveThemeAccess(snapshot.campaign?.themeAccess ?: "locked")
        // Re-saves the session with the stored expiry unchanged; only the email and entitlement id
        // come from the new profile.
        preferences.saveAccountSession(
            token = token,
            email = snapshot.email,
            expiresAt = preferences.accountExpiresAt(),
            entitlementId = snapshot.activeAndroidEntitlement?.id.orEmpty(),
        )
        // The device id before and after registration is compared to tell whether the profile just
        // fetched is already stale.
        val previousDeviceId = preferences.accountDeviceId()
        val registrationError = registerDeviceIfPossible(
            token = token,
            entitlement = snapshot.activeAndroidEntitlement,
            currentDeviceStatus = snapshot.currentDeviceStatus,
        )
        val currentDeviceId = preferences.accountDeviceId()
        // Example: the stored id is blank and registration stores id X. X differs and is
        // non-blank, so the profile is fetched again. On that second pass the stored id is already
        // X, so the call returns. An error or an unchanged id returns at once.
        return if (registrationError != null || currentDeviceId.isBlank() || currentDeviceId == previousDeviceId) {
            snapshot.copy(
                deviceRegistrationError = registrationError,
                currentDeviceId = currentDeviceId,
            )
        } else {
            // A new device id was just registered; reload the profile so it reflects the device.
            refreshProfile()
        }
    }

    /**
     * Deactivates the given device id on the server, then refreshes; a missing token throws before
     * any request is made.
     */
    suspend fun deactivateDevice(deviceId: String): AccountSnapshot {
        val token = requireToken()
        request(
            path = "/v1/devices/$deviceId/deactivate",
            method = "POST",
            body = JSONObject(),
            token = token,
        )
        return refreshProfile()
    }

    suspend fun reactivateCurrentDevice(): AccountSnapshot {
        val token = requireToken()
        val deviceId = preferences.accountDeviceId()
        // Reactivation needs a device id stored by an earlier registration; without one it throws
        // IllegalArgumentException before any request.
        if (deviceId.isBlank()) throw IllegalArgumentException("当前设备尚未注册")
        // Sends the same device details as registration, with the stored public key or a newly
        // generated one if none is stored.
        val body = JSONObject()
            .put("name", deviceName())
            .put("platform", "android")
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("publicKeyPem", ensurePublicKey())
        request(
            path = "/v1/devices/$deviceId/reactivate",
            method = "POST",
            body = body,
            token = token,
        )
        return refreshProfile()
    }

    suspend fun redeemCard(code: String): AccountSnapshot {
        val token = requireToken()
        // Example: " abcd-1234 efgh " becomes "ABCD1234EFGH", 12 characters, which passes. Spaces
        // and hyphens anywhere are removed before the length check of 8 to 96.
        val normalized = code.uppercase(Locale.ROOT).replace(CARD_CODE_SEPARATORS, "")
        // require throws IllegalArgumentException, so a malformed code never reaches the server.
        require(CARD_CODE_PATTERN.matches(normalized)) { "卡密格式无效" }
        request(
            path = "/v1/cards/redeem",
            method = "POST",
            body = JSONObject().put("code", normalized),
            token = token,
        )
        return refreshProfile()
    }

    suspend fun deleteAccount(): AccountDeletionResult {
        val token = requireToken()
        val body = request(
            path = "/v1/account/delete/schedule",
            method = "POST",
            body = JSONObject().put("confirm", true),
            token = token,
        )
        // The local session is cleared only after the server accepts the request; if the call
        // throws, the user stays logged in.
        preferences.clearAccountSession()
        // Missing restore fields come back as empty strings; only the message falls back to a
        // fixed default.
        return AccountDeletionResult(
            restoreToken = body.optString("restoreToken"),
            restoreDeadline = body.optString("restoreDeadline"),
            message = body.optString("message", "账户已进入 30 天恢复期"),
        )
    }

    /**
     * Sends no bearer token, so it works after deleteAccount has cleared the session. The email is
     * normalized and the restore token trimmed.
     */
    suspend fun recoverAccount(email: String, token: String): String {
        val body = request(
            path = "/v1/account/recover",
            method = "POST",
            body = JSONObject()
                .put("email", normalizeAccountEmail(email))
                .put("token", token.trim()),
        )
        return body.optString("message", "账户已恢复，请重新登录")
    }

    /**
     * Builds a snapshot from local state only, with no network call. Any failure, such as invalid
     * cached JSON, drops to the cache fallback.
     */
    fun snapshot(): AccountSnapshot {
        return runCatching {
            val cachedProfile = preferences.accountLastProfileJson()
            if (cachedProfile.isBlank()) {
                snapshotFromCache(null)
            } else {
                snapshotFromProfile(
                    profile = JSONObject(cachedProfile),
                    token = preferences.accountAccessToken(),
                    fallbackEmail = preferences.accountEmail(),
                    expiresAt = preferences.accountExpiresAt(),
                )
            }
        }.getOrElse {
            snapshotFromCache(null)
        }
    }

    fun isExpiredTrial(snapshot: AccountSnapshot, now: Long = System.currentTimeMillis()): Boolean {
        // The trial counts as expired from the exact millisecond trialEndsAt is reached.
        return now >= snapshot.trialEndsAt
    }

    fun trialDaysRemaining(snapshot: AccountSnapshot, now: Long = System.currentTimeMillis()): Int {
        // Whole days, rounded down: 1.5 days left gives 1, and any time past the end gives 0
        // rather than a negative count.
        val remaining = (snapshot.trialEndsAt - now).coerceAtLeast(0L)
        return (remaining / DAY_MS).toInt()
    }

    fun themeAccessAllowed(snapshot: AccountSnapshot): Boolean {
        // A missing campaign yields null, which is not in the set, so access is denied. A
        // disconnected session is denied whatever the campaign says.
        return snapshot.connected && snapshot.campaign?.themeAccess in setOf("early_access", "standard")
    }

    /**
     * Returns null when registration succeeded or was skipped, and the error text when the request
     * failed; request failures are caught here.
     */
    private suspend fun registerDeviceIfPossible(
        token: String,
        entitlement: AccountEntitlementInfo?,
        currentDeviceStatus: String?,
    ): String? {
        if (entitlement == null) return null
        // Devices the server has deactivated or revoked are not re-registered automatically;
        // reactivateCurrentDevice is the explicit path back.
        if (currentDeviceStatus == "deactivated" || currentDeviceStatus == "revoked") return null
        val publicKeyPem = ensurePublicKey()
        val body = JSONObject()
            .put("product", "moji.android")
            .put("name", deviceName())
            .put("platform", "android")
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("publicKeyPem", publicKeyPem)
        return try {
            val response = request(
                path = "/v1/devices/register",
                method = "POST",
                body = body,
                token = token,
            )
            // The device id is saved only when the response has a device object; otherwise the
            // stored id stays as it was.
            response.optJSONObject("device")?.let { deviceJson ->
                preferences.saveAccountDevice(
                    deviceId = deviceJson.optString("id"),
                    publicKeyPem = publicKeyPem,
                )
            }
            null
        } catch (error: Exception) {
            // A null exception message is replaced by a fixed default, so callers can treat any
            // non-null result as a failure.
            error.message ?: "设备注册失败"
        }
    }

    /**
     * Works without a session too: a blank token just means no Authorization header. Blank
     * platform or version values are left out of the query.
     */
    suspend fun fetchAccountMessages(platform: String, version: String): JSONObject {
        val token = preferences.accountAccessToken()
        val query = buildList {
            if (platform.isNotBlank()) add("platform=$platform")
            if (version.isNotBlank()) add("version=$version")
        }.joinToString("&")
        return request(
            path = if (query.isEmpty()) "/v1/messages" else "/v1/messages?$query",
            method = "GET",
            token = token,
        )
    }

    suspend fun markAccountMessagesRead(ids: List<String>): List<String> {
        val token = preferences.accountAccessToken()
        if (token.isBlank() || ids.isEmpty()) return emptyList()
        // At most the first 200 ids are sent per call. The returned list is the server's readIds,
        // not the input list.
        val body = JSONObject().put("ids", JSONArray(ids.take(200)))
        val response = request(
            path = "/v1/messages/read",
            method = "POST",
            body = body,
            token = token,
        )
        val readIds = response.optJSONArray("readIds") ?: return emptyList()
        return buildList {
            for (index in 0 until readIds.length()) {
                val id = readIds.optString(index)
                // Blank entries in readIds are skipped.
                if (id.isNotBlank()) add(id)
            }
        }
    }

    suspend fun reportAccountMessageEvent(announcementId: String, event: String, platform: String) {
        val token = preferences.accountAccessToken()
        // Only "impression" and "click" are reported, and only with a session and an announcement
        // id; anything else returns silently.
        if (token.isBlank() || announcementId.isBlank() || event !in listOf("impression", "click")) return
        val body = JSONObject()
            .put("announcementId", announcementId)
            .put("event", event)
            .put("platform", platform)
        // A failed report is ignored rather than thrown to the caller.
        runCatching {
            request(
                path = "/v1/messages/events",
                method = "POST",
                body = body,
                token = token,
            )
        }
    }

    /**
     * Used by calls that cannot work without a session; a blank token throws
     * IllegalArgumentException with a fixed message.
     */
    private fun requireToken(): String {
        val token = preferences.accountAccessToken()
        if (token.isBlank()) throw IllegalArgumentException("请先登录账户")
        return token
    }

    /**
     * Runs on the IO dispatcher, so callers may use it from the main thread. Any method other than
     * POST goes out as a GET, because the OkHttp builder defaults to GET.
     */
    private suspend fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        token: String = "",
    ): JSONObject = withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder()
            .url("$ACCOUNT_BASE_URL$path")
        if (token.isNotBlank()) {
            requestBuilder.header("Authorization", "Bearer $token")
            // The device id header goes only with authenticated requests, and only once a device
            // id is stored.
            preferences.accountDeviceId().takeIf { it.isNotBlank() }?.let {
                requestBuilder.header("x-moji-device-id", it)
            }
        }
        if (method == "POST") {
            // A POST with no body still sends an empty JSON object.
            requestBuilder.post((body ?: JSONObject()).toString().toRequestBody(JSON_MEDIA_TYPE))
        }
        client.newCall(requestBuilder.build()).execute().use { response ->
            val raw = response.body?.string()
            // An empty or non-JSON body parses to an empty object, so a successful reply without
            // JSON returns {} rather than failing.
            val json = runCatching { JSONObject(raw.orEmpty()) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                // The server's error.message is preferred, with a fixed message as fallback.
                // error() throws IllegalStateException, which is how callers see the failure.
                val message = json.optJSONObject("error")?.optString("message")
                    ?.takeIf { it.isNotBlank() }
                    ?: "账户服务请求失败"
                error(message)
            }
            json
        }
    }

    /**
     * Turns a profile JSON into a snapshot; the trial dates and current device id come from
     * preferences, not from the profile.
     */
    private fun snapshotFromProfile(
        profile: JSONObject,
        token: String,
        fallbackEmail: String,
        expiresAt: Long,
    ): AccountSnapshot {
        val entitlements = profile.optJSONArray("entitlements") ?: JSONArray()
        val devices = profile.optJSONArray("devices") ?: JSONArray()
        // Keeps only active entitlements for the Android product, and a missing maxDevices
        // defaults to 3. They are sorted oldest first, so firstOrNull below picks the earliest. A
        // createdAt that fails to parse becomes 0 and sorts first.
        val androidEntitlements = (0 until entitlements.length()).mapNotNull { index ->
            val item = entitlements.optJSONObject(index) ?: return@mapNotNull null
            if (item.optString("product") != "moji.android") return@mapNotNull null
            if (item.optString("status") != "active") return@mapNotNull null
            AccountEntitlementInfo(
                id = item.optString("id"),
                product = item.optString("product"),
                kind = item.optString("kind"),
                status = item.optString("status"),
                source = item.optString("source"),
                maxDevices = item.optInt("maxDevices", 3),
                createdAt = parseAccountTimestamp(item.optString("createdAt")),
            )
        }.sortedBy { it.createdAt }
        val accountDevices = (0 until devices.length()).mapNotNull { index ->
            val item = devices.optJSONObject(index) ?: return@mapNotNull null
            AccountDeviceInfo(
                id = item.optString("id"),
                entitlementId = item.optString("entitlementId"),
                name = item.optString("name"),
                platform = item.optString("platform"),
                appVersion = item.optString("appVersion"),
                status = item.optString("status"),
                activatedAt = parseAccountTimestamp(item.optString("activatedAt")),
                lastSeenAt = parseAccountTimestamp(item.optString("lastSeenAt")),
            )
        }
        val campaign = profile.optJSONObject("campaign")?.let(::campaignFromJson)
        val access = accountAccessFromJson(profile.optJSONObject("access"))
        val devicePool = devicePoolFromJson(profile.optJSONObject("devicePool"))
        val trialStartedAt = preferences.accountTrialStartedAt().takeIf { it > 0L } ?: System.currentTimeMillis()
        // Example: a start of 1,000,000 ms gives trialEndsAt = 1,000,000 + 30 × 86,400,000 =
        // 2,593,000,000 ms.
        val trialEndsAt = trialStartedAt + TRIAL_DAYS * DAY_MS
        // Connected means a non-blank token whose expiry is unknown (0 or less) or still in the
        // future.
        val connected = token.isNotBlank() && (expiresAt <= 0L || expiresAt > System.currentTimeMillis())
        val deviceId = preferences.accountDeviceId()
        // The status is "none" when no listed device carries this device's stored id.
        val currentDeviceStatus = accountDevices.firstOrNull { it.id == deviceId }?.status ?: "none"
        // The same oldest entitlement feeds both the write check and the snapshot field, so the
        // two agree.
        val writeAllowed = effectiveAccountWriteAccess(
            activeAndroidEntitlement = androidEntitlements.firstOrNull(),
            currentDeviceStatus = currentDeviceStatus,
            trialEndsAt = trialEndsAt,
            access = access,
        )
        return AccountSnapshot(
            connected = connected,
            email = profile.optJSONObject("user")?.optString("email").orEmpty().ifBlank { fallbackEmail },
            activeAndroidEntitlement = androidEntitlements.firstOrNull(),
            devices = accountDevices,
            campaign = campaign,
            trialStartedAt = trialStartedAt,
            trialEndsAt = trialEndsAt,
            writeAccess = writeAllowed,
            access = access,
            devicePool = devicePool,
            currentDeviceStatus = currentDeviceStatus,
            currentDeviceId = deviceId,
        )
    }

    /**
     * The registrationError argument is attached to whichever snapshot results. A parsable cached
     * profile wins; otherwise the snapshot is disconnected and its write access is purely the
     * local trial window.
     */
    private fun snapshotFromCache(registrationError: String? = null): AccountSnapshot {
        val trialStartedAt = preferences.accountTrialStartedAt().takeIf { it > 0L } ?: System.currentTimeMillis()
        val trialEndsAt = trialStartedAt + TRIAL_DAYS * DAY_MS
        val cachedProfileJson = preferences.accountLastProfileJson()
        val cachedSnapshot = if (cachedProfileJson.isBlank()) {
            null
        } else {
            runCatching {
                snapshotFromProfile(
                    profile = JSONObject(cachedProfileJson),
                    token = preferences.accountAccessToken(),
                    fallbackEmail = preferences.accountEmail(),
                    expiresAt = preferences.accountExpiresAt(),
                )
            }.getOrNull()
        }
        if (cachedSnapshot != null) {
            return cachedSnapshot.copy(deviceRegistrationError = registrationError)
        }
        return AccountSnapshot(
            connected = false,
            email = preferences.accountEmail(),
            activeAndroidEntitlement = null,
            devices = emptyList(),
            campaign = null,
            trialStartedAt = trialStartedAt,
            trialEndsAt = trialEndsAt,
            writeAccess = System.currentTimeMillis() < trialEndsAt,
            access = null,
            devicePool = null,
            deviceRegistrationError = registrationError,
            currentDeviceId = preferences.accountDeviceId(),
            currentDeviceStatus = "none",
        )
    }

    /**
     * A missing pool object yields null. Limit is at least 1 and counts are never negative.
     * Example: limit 6 and activeCount 8 with no remaining field give remaining 0, because the
     * default is clamped.
     */
    private fun devicePoolFromJson(json: JSONObject?): AccountDevicePoolInfo? {
        val source = json ?: return null
        val limit = source.optInt("limit", 6).coerceAtLeast(1)
        val activeCount = source.optInt("activeCount", 0).coerceAtLeast(0)
        val remaining = source.optInt("remaining", (limit - activeCount).coerceAtLeast(0)).coerceAtLeast(0)
        return AccountDevicePoolInfo(limit, activeCount, remaining)
    }

    private fun campaignFromJson(value: JSONObject): AccountCampaignInfo {
        // Absent or blank timestamps stay null rather than 0, while a present but unparseable one
        // becomes 0.
        return AccountCampaignInfo(
            referralCode = value.optString("referralCode"),
            referralLink = value.optString("referralLink"),
            successfulInvites = value.optInt("successfulInvites", 0),
            rewardGranted = value.optBoolean("rewardGranted", false),
            themeAccess = value.optString("themeAccess", "locked"),
            themeAccessLabel = value.optString("themeAccessLabel"),
            activatedAt = value.optString("activatedAt").takeIf { it.isNotBlank() }?.let(::parseAccountTimestamp),
            standardAvailableAt = value.optString("standardAvailableAt").takeIf { it.isNotBlank() }?.let(::parseAccountTimestamp),
        )
    }

    /**
     * The public key is generated once and then reused from preferences; saving it leaves the
     * current device id unchanged.
     */
    private fun ensurePublicKey(): String {
        val existing = preferences.accountPublicKeyPem()
        if (existing.isNotBlank()) return existing
        val generator = KeyPairGenerator.getInstance("RSA").apply {
            initialize(2048)
        }
        val keyPair = generator.generateKeyPair()
        val pem = pem("PUBLIC KEY", keyPair.public.encoded)
        preferences.saveAccountDevice(preferences.accountDeviceId(), pem)
        return pem
    }

    private fun pem(label: String, bytes: ByteArray): String {
        val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return buildString {
            append("-----BEGIN ").append(label).append("-----\n")
            // Base64 text is split into 64-character lines. For example, 130 characters become
            // lines of 64, 64 and 2, each ending in a newline, with no newline after the END line.
            encoded.chunked(64).forEach { append(it).append('\n') }
            append("-----END ").append(label).append("-----")
        }
    }

    private fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Joins manufacturer and model with a space and drops blank parts; if both are blank the
        // name is "Android".
        return listOf(manufacturer, model).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Android" }
    }

    /**
     * The base URL is a getter, so the system property is read again on every request.
     */
    companion object {
        // The system property "moji.account.baseUrl" points the client at another server (a local stand-in).
        private val ACCOUNT_BASE_URL get() = System.getProperty("moji.account.baseUrl") ?: "https://account.app.example"
        private const val TRIAL_DAYS = 30L
        /**
         * 86,400,000 ms per day.
         */
        private const val DAY_MS = 24L * 60L * 60L * 1000L
        private val CARD_CODE_SEPARATORS = Regex("[\\s-]+")
        /**
         * Checked after separators are removed and letters upper-cased, so only uppercase letters
         * and digits, 8 to 96 of them, pass.
         */
        private val CARD_CODE_PATTERN = Regex("^[A-Z0-9]{8,96}$")
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}

// Returns 0 when the value is not a valid ISO-8601 instant.
fun parseAccountTimestamp(value: String): Long =
    runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)

/**
 * A null object yields null, which makes effectiveAccountWriteAccess fall back to the entitlement
 * and trial rules.
 */
fun accountAccessFromJson(
    json: JSONObject?,
    now: Long = System.currentTimeMillis(),
): AccountAccessInfo? {
    json ?: return null

    val accessExpiresAt = json.optString("expiresAt").takeIf { it.isNotBlank() }?.let(::parseAccountTimestamp)
    // An expiresAt that is absent or unparseable (0) never counts as expired; one at or before now
    // does.
    val expired = accessExpiresAt != null && accessExpiresAt > 0L && accessExpiresAt <= now
    if (expired) {
        // An expired grant is forced read-only whatever the JSON flags said, but the client trial
        // may still grant write, sync and push.
        return AccountAccessInfo(
            canWrite = false,
            canSync = false,
            canPush = false,
            canPull = true,
            paidActive = false,
            reason = "access_expired",
            expiresAt = accessExpiresAt,
            clientTrialMayOverride = true,
        )
    }

    // Absent flags default to no write, sync or push, with pull allowed.
    return AccountAccessInfo(
        canWrite = json.optBoolean("canWrite", false),
        canSync = json.optBoolean("canSync", false),
        canPush = json.optBoolean("canPush", false),
        canPull = json.optBoolean("canPull", true),
        paidActive = json.optBoolean("paidActive", false),
        reason = json.optString("reason"),
        expiresAt = accessExpiresAt,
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
    // A server access object decides first: paid access uses canWrite, otherwise a trial override
    // uses the local window, otherwise canWrite. Without it, an entitlement needs this device to
    // be active and no entitlement means the trial window. Example: no access object, an
    // entitlement and status "none" give false even mid-trial.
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
 * Same precedence as write access but with canSync; without an access object it reuses the
 * snapshot's writeAccess.
 */
fun AccountSnapshot.effectiveAccountSyncAccess(
    now: Long = System.currentTimeMillis(),
): Boolean {
    val account = this
    val access = account.access
    if (access != null) {
        if (access.paidActive) return access.canSync
        if (access.clientTrialMayOverride) return now < account.trialEndsAt
        return access.canSync
    }
    return account.writeAccess
}

// The view model also calls the sync rule with the snapshot as an argument.
@JvmName("effectiveAccountSyncAccessOf")
fun effectiveAccountSyncAccess(account: AccountSnapshot, now: Long = System.currentTimeMillis()): Boolean =
    account.effectiveAccountSyncAccess(now)

/**
 * Mirrors the sync rule, using canPush.
 */
fun AccountSnapshot.effectiveAccountPushAccess(
    now: Long = System.currentTimeMillis(),
): Boolean {
    val account = this
    val access = account.access
    if (access != null) {
        if (access.paidActive) return access.canPush
        if (access.clientTrialMayOverride) return now < account.trialEndsAt
        return access.canPush
    }
    return account.writeAccess
}

/**
 * The banner shows unless the session is connected, an active Android entitlement exists and this
 * device is active.
 */
fun shouldShowAccountStatusBanner(account: AccountSnapshot): Boolean =
    !account.connected ||
        account.activeAndroidEntitlement == null ||
        account.currentDeviceStatus != "active"

/**
 * Counts only active devices bound to the current entitlement; no entitlement gives 0.
 */
fun activeAndroidDeviceCount(account: AccountSnapshot): Int {
    val entitlementId = account.activeAndroidEntitlement?.id ?: return 0
    return account.devices.count { device ->
        device.entitlementId == entitlementId && device.status == "active"
    }
}

fun accountAndroidDeviceLimitReached(account: AccountSnapshot): Boolean {
    // A server device pool takes precedence, and a device that is already active never counts as
    // over the limit. Example: limit 6, activeCount 6 and status "none" give true; status "active"
    // gives false.
    account.devicePool?.takeIf { it.limit > 0 }?.let { pool ->
        return account.currentDeviceStatus != "active" && pool.activeCount >= pool.limit
    }

    // Without a pool, active devices on the entitlement are compared with its maxDevices; no
    // entitlement means no limit.
    val entitlement = account.activeAndroidEntitlement ?: return false
    return account.currentDeviceStatus != "active" &&
        activeAndroidDeviceCount(account) >= entitlement.maxDevices
}
