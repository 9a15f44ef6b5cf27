package com.dorralin.moji.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.account.AccountStubServer

@RunWith(RobolectricTestRunner::class)
class MessageCenterStoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val account = AccountStubServer().start()

    @After
    fun stop() = account.stop()

    private fun publish(id: String, publishedAt: String, extra: JSONObject.() -> Unit = {}) =
        account.publishMessage(
            JSONObject().put("id", id).put("title", "标题 $id").put("body", "正文")
                .put("publishedAt", publishedAt).put("platforms", JSONArray(listOf("android"))).apply(extra),
        )

    // The signed-in messages as the account server answers GET /v1/messages.
    private fun fetched(): JSONObject =
        JSONObject(URL("${account.baseUrl}/v1/messages?platform=android&version=0.4.2").readText())

    @Test
    fun messagesAreFetchedShownUnreadPromptedAndRead() = runBlocking {
        val store = MessageCenterStore(app)
        store.refresh("0.4.2", force = true) // the public feed is skipped: MESSAGE_FEED_URL is blank
        publish("welcome", "2025-01-01T08:00:00Z")
        publish("v050", "2025-02-01T08:00:00Z") { put("kind", "release").put("minVersion", "v0.4.0") }
        publish("desktop-only", "2025-03-01T08:00:00Z") { put("platforms", JSONArray(listOf("desktop"))) }
        publish("quiet", "2024-12-01T08:00:00Z") { put("silent", true) }
        store.applyServerMessages(fetched())

        assertEquals(listOf("v050", "welcome", "quiet"), store.visibleMessages("android", "0.4.2").map { it.id })
        assertEquals(3, store.unreadCount("android", "0.4.2"))
        assertEquals("v050", store.pendingNotice("android", "0.4.2")?.id)
        store.markPrompted("v050")
        assertEquals("welcome", store.pendingNotice("android", "0.4.2")?.id)

        store.markRead(listOf("welcome"), "android", "0.4.2")
        assertEquals(setOf("welcome"), store.readIds())
        assertEquals(2, store.unreadCount("android", "0.4.2"))
        assertNull(store.pendingNotice("android", "0.4.2")) // "quiet" is silent

        store.markAllRead("android", "0.4.2")
        assertEquals(0, store.unreadCount("android", "0.4.2"))
    }

    @Test
    fun serverMessagesAreTheOnesEventsAndReadStateGoBackTo() {
        val store = MessageCenterStore(app)
        publish("welcome", "2025-01-01T08:00:00Z")
        store.applyServerMessages(fetched())

        assertEquals(setOf("welcome"), store.serverMessageIds())
        // Read ids confirmed by the server are merged once.
        assertEquals(1, store.mergeReadIds(listOf("welcome")))
        assertEquals(0, store.mergeReadIds(listOf("welcome")))
        assertTrue("welcome" in store.readIds())
    }
}
