/*
 * Signs in against an AccountStubServer, publishes messages to it and follows them through the
 * view model's message state. The server's base URL reaches the app through the
 * moji.account.baseUrl system property. Sign-in requests a code and verifies it with the code the
 * server recorded. The published messages differ in platforms, kind and a silent flag, and the
 * test checks which are listed, prompted and counted unread, and which reads and events reach the
 * server. The property is cleared and the server stopped after each test.
 */
package com.dorralin.moji.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dorralin.moji.awaitResult
import com.dorralin.moji.awaitUi
import com.dorralin.moji.newTestViewModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.account.AccountStubServer

/** The message center through the view model's message members; signed-in messages come from the account stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessageCenterStoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set when the test instance is created, before any view model is built.
     */
    private val account = AccountStubServer().start().also { System.setProperty("moji.account.baseUrl", it.baseUrl) }

    @After
    fun stop() {
        System.clearProperty("moji.account.baseUrl")
        account.stop()
    }

    private fun publish(id: String, publishedAt: String, extra: JSONObject.() -> Unit = {}) =
        account.publishMessage(
            JSONObject().put("id", id).put("title", "标题 $id").put("body", "正文")
                .put("publishedAt", publishedAt).put("platforms", JSONArray(listOf("android"))).apply(extra),
        )

    @Test
    fun messagesAreFetchedShownUnreadPromptedAndRead() {
        val vm = newTestViewModel(app)
        vm.awaitResult<Unit> { requestAccountCode("a@example.com", it) }.getOrThrow()
        vm.awaitResult<Unit> { verifyAccountCode("a@example.com", account.lastCodeFor("a@example.com")!!, "", it) }.getOrThrow()
        publish("welcome", "2025-01-01T08:00:00Z")
        // A release message with a minimum version. It is still listed and is the first prompt.
        publish("v050", "2025-02-01T08:00:00Z") { put("kind", "release").put("minVersion", "v0.4.0") }
        // Meant for desktop only, so the android list leaves it out.
        publish("desktop-only", "2025-03-01T08:00:00Z") { put("platforms", JSONArray(listOf("desktop"))) }
        // Still listed and counted unread despite the silent flag.
        publish("quiet", "2024-12-01T08:00:00Z") { put("silent", true) }

        // The public feed is skipped (MESSAGE_FEED_URL is blank); the check on coming to the foreground prompts the newest.
        vm.refreshMessagesOnForeground()
        val fetched = vm.awaitUi("prompt") { it.messagePrompt != null }
        // Listed newest published first, without the desktop-only message.
        assertEquals(listOf("v050", "welcome", "quiet"), fetched.messages.map { it.id })
        assertEquals(3, fetched.messagesUnreadCount)
        assertEquals("v050", fetched.messagePrompt?.id)
        // A prompted message is not offered again: the launch check (after its delay) offers the next one.
        vm.dismissMessagePrompt()
        // The launch check comes after dismissal, so it skips the already prompted v050.
        vm.refreshMessagesOnLaunch()
        assertEquals("welcome", vm.awaitUi("next prompt") { it.messagePrompt != null }.messagePrompt?.id)

        vm.markMessagesRead(listOf("welcome"))
        assertEquals(setOf("welcome"), vm.state.value.messagesReadIds)
        // Reading one of three leaves two unread.
        assertEquals(2, vm.state.value.messagesUnreadCount)
        vm.reportMessageEvent("welcome", "impression")
        // Reads and events reach the server asynchronously, so the test waits for both.
        vm.awaitUi("read and event sent") { account.events.isNotEmpty() && "welcome" in account.accountByEmail("a@example.com")!!.readIds }
        assertEquals(listOf("impression"), account.events.map { it.event })

        vm.markAllMessagesRead()
        assertEquals(0, vm.state.value.messagesUnreadCount)
        // All three listed messages end up read on the account.
        vm.awaitUi("all read sent") { account.accountByEmail("a@example.com")!!.readIds.size == 3 }
    }
}
