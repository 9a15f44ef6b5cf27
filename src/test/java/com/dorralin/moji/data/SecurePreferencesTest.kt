/*
 * Checks that SecurePreferences stores a WebDAV config encrypted through the keystore rule, that a
 * fresh instance can read it back, and how saving a later config affects sync state. The URL and
 * user are trimmed but the password is not. Changing only the password keeps the baseline,
 * initialisation and auto-sync flags, while a different user resets all three.
 */
package com.dorralin.moji.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreRule

@RunWith(RobolectricTestRunner::class)
class SecurePreferencesTest {
    /**
     * Provides the keystore for each test, so encryption works under Robolectric.
     */
    @get:Rule
    val keystore = AndroidKeyStoreRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun encryptedValuesSurviveAndOnlyAPasswordChangeKeepsTheSyncBaseline() {
        val config = WebDavConfig(" https://dav.example/moji ", " alice ", "secret")
        SecurePreferences(app).saveWebDavConfig(config)

        // A second instance reads the same encrypted store.
        val reopened = SecurePreferences(app)
        assertEquals(WebDavConfig("https://dav.example/moji", "alice", "secret"), reopened.webDavConfig())
        // A newly configured target needs the user to choose a baseline before it can sync.
        assertEquals(SyncBaselineState.CHOICE_REQUIRED, reopened.syncBaselineState())
        reopened.setSyncInitialized(true)
        reopened.setAutoSyncEnabled(true)

        // Same target and a new password: sync state stays.
        reopened.saveWebDavConfig(WebDavConfig("https://dav.example/moji", "alice", "changed"))
        // Marked initialised above, so the state now reads READY.
        assertEquals(SyncBaselineState.READY, reopened.syncBaselineState())
        assertEquals(true, reopened.autoSyncEnabled())

        // Another user is another target: baseline, initialisation and auto-sync are reset.
        reopened.saveWebDavConfig(WebDavConfig("https://dav.example/moji", "bob", "changed"))
        assertEquals(SyncBaselineState.CHOICE_REQUIRED, reopened.syncBaselineState())
        assertFalse(reopened.syncInitialized())
        assertFalse(reopened.autoSyncEnabled())
    }
}
