/*
 * Runs the view model's account calls against a local account server started for each test; its
 * address reaches the app through a system property set before the view model is made. The server
 * keeps the mailed codes, redeem attempts, read ids and reported events, so a test can drive the
 * app and then inspect what actually reached the server. The helpers wait in the three ways
 * results come back: a Result handed to a callback (awaitResult), a snackbar message
 * (expectMessage), or a new account snapshot in state (nextAccount).
 */
package com.dorralin.moji.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.awaitResult
import com.dorralin.moji.awaitUi
import com.dorralin.moji.newTestViewModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.account.AccountStubServer

/** The account jobs through the view model's account calls, against the account stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: AccountStubServer
    private lateinit var vm: MojiViewModel

    @Before
    fun setUp() {
        server = AccountStubServer().start()
        // Set before newTestViewModel so the view model's account calls go to this server.
        System.setProperty("moji.account.baseUrl", server.baseUrl)
        vm = newTestViewModel(app)
    }

    @After
    fun tearDown() {
        // Cleared after each test so a later test does not reach a stopped server.
        System.clearProperty("moji.account.baseUrl")
        server.stop()
    }

    /**
     * Signs in through the full code flow, taking the code from the server's record of the mail.
     * getOrThrow fails the test at either step.
     */
    private fun signIn(email: String, referralCode: String = ""): AccountSnapshot {
        vm.awaitResult<Unit> { requestAccountCode(email, it) }.getOrThrow()
        vm.awaitResult<Unit> { verifyAccountCode(email, server.lastCodeFor(email)!!, referralCode, it) }.getOrThrow()
        return vm.state.value.account
    }

    /** Clears the shown message, runs the action and waits for its message. */
    private fun expectMessage(message: String, action: MojiViewModel.() -> Unit) {
        // Consuming first matters: if the same text were still showing from an earlier step, the
        // wait would pass before the action had run.
        vm.consumeMessage()
        vm.action()
        vm.awaitUi(message) { it.message == message }
    }

    /** Runs the action and waits for a new account snapshot in the state. */
    private fun nextAccount(action: MojiViewModel.() -> Unit): AccountSnapshot {
        val before = vm.state.value.account
        vm.action()
        // Compares by identity, so any new snapshot object counts, even one with equal contents.
        return vm.awaitUi("account updated") { it.account !== before }.account
    }

    @Test
    fun requestCodeMailsACodeAndRejectsAMalformedEmail() {
        // The address is trimmed and lower-cased before it is sent, and the mailed code is six
        // digits.
        expectMessage("验证码已发送") { requestAccountCode(" Reader@Example.COM ") }
        assertEquals("reader@example.com", server.outbox.single().email)
        assertTrue(server.outbox.single().code.matches(Regex("\\d{6}")))

        expectMessage("请输入有效的邮箱地址") { requestAccountCode("reader@example") }
        // The malformed address never reaches the server: the outbox still holds only the first
        // mail.
        assertEquals(1, server.outbox.size)
    }

    @Test
    fun verifyRegistersThisDeviceAndAWrongCodeIsRefused() {
        expectMessage("验证码已发送") { requestAccountCode("a@example.com") }
        // A code with a letter appended is refused.
        expectMessage("验证码错误或已过期") { verifyAccountCode("a@example.com", "000000x") }

        vm.verifyAccountCode("a@example.com", server.lastCodeFor("a@example.com")!!)
        val snapshot = vm.awaitUi("signed in") { it.account.connected }.account
        // Verifying registers exactly one device for the account, and the snapshot reports it as
        // the current, active one.
        val device = server.accountByEmail("a@example.com")!!.devices.single()
        assertEquals(device.id, snapshot.currentDeviceId)
        assertEquals("active", snapshot.currentDeviceStatus)
        assertEquals(1, snapshot.devicePool!!.activeCount)
        assertNull(snapshot.deviceRegistrationError)
    }

    @Test
    fun verifyWithAReferralCodeCountsTheInvite() {
        val referrer = signIn("a@example.com")
        // The second account signs in with the first account's referral code, and the server's
        // invite count for the first account then reads 1.
        val invited = signIn("b@example.com", referrer.campaign!!.referralCode)
        assertEquals("b@example.com", invited.email)
        assertEquals("active", invited.currentDeviceStatus)
        assertEquals(1, server.accountByEmail("a@example.com")!!.successfulInvites)

        expectMessage("验证码已发送") { requestAccountCode("c@example.com") }
        // An unknown referral code fails the whole verification, even though the mailed code is
        // right.
        expectMessage("邀请码无效") { verifyAccountCode("c@example.com", server.lastCodeFor("c@example.com")!!, "NOSUCHCODE") }
    }

    @Test
    fun refreshProfileReadsTheServerAndKeepsThemesLocked() {
        signIn("a@example.com")
        // The count is changed on the server only, so reading 2 afterwards shows that the refresh
        // fetches it; two invites still leave theme access locked.
        server.accountByEmail("a@example.com")!!.successfulInvites = 2
        val refreshed = nextAccount { refreshAccountState() }
        assertEquals(2, refreshed.campaign!!.successfulInvites)
        assertEquals("locked", refreshed.campaign!!.themeAccess)
        assertFalse(vm.state.value.themeAccessUnlocked)
    }

    @Test
    fun deactivateAndReactivateTheDeviceWithinTheDeviceLimit() {
        val deviceId = signIn("a@example.com").currentDeviceId
        expectMessage("设备已停用") { deactivateAccountDevice(deviceId) }
        assertEquals("deactivated", vm.state.value.account.currentDeviceStatus)
        // A deactivated device is not registered again by a refresh.
        assertEquals("deactivated", nextAccount { refreshAccountState() }.currentDeviceStatus)
        // The server still holds one device, so the refresh did not register another.
        assertEquals(1, server.accountByEmail("a@example.com")!!.devices.size)
        expectMessage("当前设备已重新启用") { reactivateAccountDevice() }
        assertEquals("active", vm.state.value.account.currentDeviceStatus)

        // With the pool filled by other devices, this device cannot come back.
        expectMessage("设备已停用") { deactivateAccountDevice(deviceId) }
        val stored = server.accountByEmail("a@example.com")!!
        val other = stored.devices.single()
        // Three more active devices on the same entitlement fill the pool. The refreshed snapshot
        // then reports the Android device limit as reached, and reactivation is refused.
        repeat(3) { index ->
            stored.devices += AccountStubServer.Device("other$index", other.entitlementId, "Phone", "android", "0.4.2", "active", 0L, 0L, "key$index")
        }
        assertTrue(accountAndroidDeviceLimitReached(nextAccount { refreshAccountState() }))
        expectMessage("设备数量已达上限") { reactivateAccountDevice() }
    }

    @Test
    fun redeemCardIsRefusedUnpaidAndABadFormatNeverLeaves() {
        signIn("a@example.com")
        expectMessage("卡密无效或已被使用") { redeemAccountCard("abcd-1234 efgh") }
        // The card code is normalised before it is sent: hyphens and spaces are removed and
        // letters upper-cased, so abcd-1234 efgh goes out as ABCD1234EFGH.
        assertEquals(listOf("ABCD1234EFGH"), server.redeemAttempts)

        expectMessage("卡密格式无效") { redeemAccountCard("ab-12") }
        // The short code is rejected locally: there is still one recorded attempt, and the account
        // stays unpaid.
        assertEquals(1, server.redeemAttempts.size)
        assertFalse(vm.state.value.account.access!!.paidActive)
    }

    @Test
    fun scheduledDeletionSignsOutAndTheTokenRecoversTheAccount() {
        signIn("a@example.com")
        // Deletion is scheduled and signs the device out. While it is pending, asking for a code
        // fails, and so does recovery with a wrong token.
        val deletion = vm.awaitResult<AccountDeletionResult> { deleteAccount(it) }.getOrThrow()
        assertFalse(vm.state.value.account.connected)
        assertTrue(vm.awaitResult<Unit> { requestAccountCode("a@example.com", it) }.isFailure)
        assertTrue(vm.awaitResult<String> { recoverAccount("a@example.com", "wrong", it) }.isFailure)

        // Recovery trims the address and matches it regardless of case. The empty callback ignores
        // the Result, so the test waits on the message instead.
        expectMessage("账户已恢复，请重新登录") { recoverAccount(" A@example.com ", deletion.restoreToken) {} }
        assertTrue(signIn("a@example.com").connected)
    }

    @Test
    fun signedInMessagesAreFetchedMarkedReadAndReported() {
        // Two messages are published, one for android and one for desktop; only the android one
        // should be fetched.
        server.publishMessage(JSONObject().put("id", "m1").put("title", "Hello").put("platforms", JSONArray(listOf("android"))))
        server.publishMessage(JSONObject().put("id", "m2").put("title", "Desktop").put("platforms", JSONArray(listOf("desktop"))))
        signIn("a@example.com")

        vm.refreshMessages(force = true)
        assertEquals(listOf("m1"), vm.awaitUi("messages fetched") { !it.messagesRefreshing }.messages.map { it.id })
        // Only ids the server sent go back to it.
        vm.markMessagesRead(listOf("m1", "unknown"))
        // The read id is set in state at once, but it reaches the server later, so the server side
        // is polled.
        assertTrue("m1" in vm.state.value.messagesReadIds)
        val stored = server.accountByEmail("a@example.com")!!
        vm.awaitUi("read state sent") { stored.readIds.isNotEmpty() }
        assertEquals(setOf("m1"), stored.readIds)

        // Events other than impression and click, and events of local messages, are not reported.
        vm.reportMessageEvent("m1", "share")
        vm.reportMessageEvent("unknown", "click")
        vm.reportMessageEvent("m1", "click")
        vm.awaitUi("event reported") { server.events.isNotEmpty() }
        // Only the click on m1 arrives: share is not a reported event, and unknown is not a
        // message the server sent.
        assertEquals(listOf("m1" to "click"), server.events.map { it.announcementId to it.event })
    }

    @Test
    fun theTrialGivesWriteAccessWhileItRunsAndReadOnlyOnceEnded() {
        val running = signIn("a@example.com")
        assertTrue(running.writeAccess)
        assertTrue(running.effectiveAccountSyncAccess())
        // One millisecond after the start, 29 days remain.
        assertEquals(29, vm.repository.account.trialDaysRemaining(running, running.trialStartedAt + 1L))

        // The stored start is backdated 31 days and the account refreshed. The trial then counts
        // as ended: writing, sync and push are off, while pulling stays allowed.
        SecurePreferences(app).saveTrialStartedAt(System.currentTimeMillis() - 31L * 24L * 60L * 60L * 1000L)
        val ended = nextAccount { refreshAccountState() }
        assertTrue(vm.repository.account.isExpiredTrial(ended))
        assertFalse(ended.writeAccess)
        assertFalse(effectiveAccountSyncAccess(ended))
        assertFalse(ended.effectiveAccountPushAccess())
        assertTrue(ended.access!!.canPull)
        // A write is then refused with the read-only message.
        expectMessage("试用已结束，当前为只读模式") { createNote("不应保存", "<p>x</p>") }
    }
}
