/*
 * Starts the application as the manifest declares it, then checks its class, that the name string
 * resolves from resources, and that privacy consent is stored. Each check reads through a new
 * PrivacyConsentStore, so the flag must come from storage, not from the accepting instance's
 * memory.
 */
package com.dorralin.moji

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dorralin.moji.data.PrivacyConsentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildChainTest {
    @Test
    fun appStartsFromManifestWithItsResourcesAndKeepsConsent() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertTrue(app is MojiApplication)
        assertEquals("墨集", app.getString(R.string.app_name))

        val store = PrivacyConsentStore(app)
        assertFalse(store.isAccepted())
        store.accept()
        assertTrue(PrivacyConsentStore(app).isAccepted())
        // The flag is cleared last so later tests again start without consent.
        store.reset()
        assertFalse(PrivacyConsentStore(app).isAccepted())
    }
}
