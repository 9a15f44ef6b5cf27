/*
 * Records acceptance of the privacy policy in a private shared-preferences file, tied to a policy
 * version number. accept() stores the current version and a timestamp, isAccepted() compares the
 * stored version with the current one, and reset() clears the file so acceptance is needed again.
 */
package com.dorralin.moji.data

import android.content.Context
import android.content.SharedPreferences

class PrivacyConsentStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "moji_privacy_consent",
        Context.MODE_PRIVATE
    )

    /**
     * A missing key reads as 0, so nothing counts as accepted until accept() runs; raising
     * CURRENT_POLICY_VERSION makes every earlier acceptance fail this check.
     */
    fun isAccepted(): Boolean = preferences.getInt(KEY_ACCEPTED_VERSION, 0) >= CURRENT_POLICY_VERSION

    fun accept() {
        preferences.edit()
            .putInt(KEY_ACCEPTED_VERSION, CURRENT_POLICY_VERSION)
            .putLong(KEY_ACCEPTED_AT, System.currentTimeMillis())
            .apply()
    }

    fun reset() {
        // apply() writes asynchronously, but the in-memory preferences are cleared at once, so
        // isAccepted() returns false right after.
        preferences.edit().clear().apply()
    }

    companion object {
        const val CURRENT_POLICY_VERSION = 2026102201
        const val PRIVACY_POLICY_URL = "https://app.example/privacy.html"
        const val USER_AGREEMENT_URL = "https://app.example/agreement.html"

        private const val KEY_ACCEPTED_VERSION = "accepted_version"
        private const val KEY_ACCEPTED_AT = "accepted_at"
    }
}
