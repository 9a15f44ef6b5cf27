package com.dorralin.moji.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.account.AccountStubServer
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class AccountRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: AccountStubServer
    private lateinit var account: AccountRepository

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        server = AccountStubServer().start()
        System.setProperty("moji.account.baseUrl", server.baseUrl)
        // As MojiRepository(context) creates it.
        account = AccountRepository(app.applicationContext)
    }

    @After
    fun tearDown() {
        System.clearProperty("moji.account.baseUrl")
        server.stop()
    }

    private fun signIn(email: String, referralCode: String = ""): AccountSnapshot = runBlocking {
        account.requestCode(email)
        account.verifyCode(email, server.lastCodeFor(email)!!, referralCode)
    }

    @Test
    fun requestCodeMailsACodeAndRejectsAMalformedEmail() = runBlocking {
        account.requestCode(" Reader@Example.COM ")
        assertEquals("reader@example.com", server.outbox.single().email)
        assertTrue(server.outbox.single().code.matches(Regex("\\d{6}")))

        val error = assertThrows(IllegalArgumentException::class.java) { runBlocking { account.requestCode("reader@example") } }
        assertEquals("请输入有效的邮箱地址", error.message)
        assertEquals(1, server.outbox.size)
    }

    @Test
    fun verifyRegistersThisDeviceAndAWrongCodeIsRefused() = runBlocking {
        account.requestCode("a@example.com")
        val wrong = assertThrows(IllegalStateException::class.java) {
            runBlocking { account.verifyCode("a@example.com", "000000x") }
        }
        assertEquals("验证码错误或已过期", wrong.message)

        val snapshot = account.verifyCode("a@example.com", server.lastCodeFor("a@example.com")!!)
        val device = server.accountByEmail("a@example.com")!!.devices.single()
        assertTrue(snapshot.connected)
        assertEquals(device.id, snapshot.currentDeviceId)
        assertEquals("active", snapshot.currentDeviceStatus)
        assertEquals(1, snapshot.devicePool!!.activeCount)
        assertEquals(null, snapshot.deviceRegistrationError)
    }

    @Test
    fun verifyWithAReferralCodeCountsTheInvite() {
        val referrer = signIn("a@example.com")
        val invited = signIn("b@example.com", referrer.campaign!!.referralCode)
        assertEquals("b@example.com", invited.email)
        assertEquals("active", invited.currentDeviceStatus)
        assertEquals(1, server.accountByEmail("a@example.com")!!.successfulInvites)

        runBlocking { account.requestCode("c@example.com") }
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking { account.verifyCode("c@example.com", server.lastCodeFor("c@example.com")!!, "NOSUCHCODE") }
        }
        assertEquals("邀请码无效", error.message)
    }

    @Test
    fun refreshProfileReadsTheServerAndKeepsThemesLocked() = runBlocking {
        signIn("a@example.com")
        server.accountByEmail("a@example.com")!!.successfulInvites = 2
        val refreshed = account.refreshProfile()
        assertEquals(2, refreshed.campaign!!.successfulInvites)
        assertEquals("locked", refreshed.campaign!!.themeAccess)
        assertFalse(account.themeAccessAllowed(refreshed))
        assertEquals(refreshed.campaign, account.snapshot().campaign)
    }

    @Test
    fun deactivateAndReactivateTheDeviceWithinTheDeviceLimit() = runBlocking {
        val deviceId = signIn("a@example.com").currentDeviceId
        val deactivated = account.deactivateDevice(deviceId)
        assertEquals("deactivated", deactivated.currentDeviceStatus)
        // A deactivated device is not registered again by a refresh.
        assertEquals("deactivated", account.refreshProfile().currentDeviceStatus)
        assertEquals(1, server.accountByEmail("a@example.com")!!.devices.size)
        assertEquals("active", account.reactivateCurrentDevice().currentDeviceStatus)

        // With the pool filled by other devices, this device cannot come back.
        account.deactivateDevice(deviceId)
        val stored = server.accountByEmail("a@example.com")!!
        val other = stored.devices.single()
        repeat(3) { index ->
            stored.devices += AccountStubServer.Device("other$index", other.entitlementId, "Phone", "android", "0.4.2", "active", 0L, 0L, "key$index")
        }
        assertTrue(accountAndroidDeviceLimitReached(account.refreshProfile()))
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { account.reactivateCurrentDevice() } }
        assertEquals("设备数量已达上限", error.message)
    }

    @Test
    fun redeemCardIsRefusedUnpaidAndABadFormatNeverLeaves() = runBlocking {
        signIn("a@example.com")
        val refused = assertThrows(IllegalStateException::class.java) { runBlocking { account.redeemCard("abcd-1234 efgh") } }
        assertEquals("卡密无效或已被使用", refused.message)
        assertEquals(listOf("ABCD1234EFGH"), server.redeemAttempts)

        val badFormat = assertThrows(IllegalArgumentException::class.java) { runBlocking { account.redeemCard("ab-12") } }
        assertEquals("卡密格式无效", badFormat.message)
        assertEquals(1, server.redeemAttempts.size)
        assertFalse(account.snapshot().access!!.paidActive)
    }

    @Test
    fun scheduledDeletionSignsOutAndTheTokenRecoversTheAccount() = runBlocking {
        signIn("a@example.com")
        val deletion = account.deleteAccount()
        assertFalse(account.snapshot().connected)
        assertThrows(IllegalStateException::class.java) { runBlocking { account.requestCode("a@example.com") } }
        assertThrows(IllegalStateException::class.java) { runBlocking { account.recoverAccount("a@example.com", "wrong") } }

        assertEquals("账户已恢复，请重新登录", account.recoverAccount(" A@example.com ", deletion.restoreToken))
        assertTrue(signIn("a@example.com").connected)
    }

    @Test
    fun signedInMessagesAreFetchedMarkedReadAndReported() = runBlocking {
        server.publishMessage(JSONObject().put("id", "m1").put("title", "Hello").put("platforms", JSONArray(listOf("android"))))
        server.publishMessage(JSONObject().put("id", "m2").put("title", "Desktop").put("platforms", JSONArray(listOf("desktop"))))
        signIn("a@example.com")

        val feed = account.fetchAccountMessages("android", "0.4.2")
        assertEquals(1, feed.getJSONArray("messages").length())
        assertEquals("m1", feed.getJSONArray("messages").getJSONObject(0).getString("id"))
        assertEquals(listOf("m1"), account.markAccountMessagesRead(listOf("m1", "unknown")))
        assertEquals("m1", account.fetchAccountMessages("android", "0.4.2").getJSONArray("readIds").getString(0))

        account.reportAccountMessageEvent("m1", "click", "android")
        account.reportAccountMessageEvent("m1", "share", "android")
        assertEquals(listOf("click"), server.events.map { it.event })
    }

    @Test
    fun theTrialGivesWriteAccessWhileItRunsAndReadOnlyOnceEnded() = runBlocking {
        val running = signIn("a@example.com")
        assertTrue(running.writeAccess)
        assertTrue(running.effectiveAccountSyncAccess())
        assertEquals(29, account.trialDaysRemaining(running, running.trialStartedAt + 1L))

        SecurePreferences(app).saveTrialStartedAt(System.currentTimeMillis() - 31L * 24L * 60L * 60L * 1000L)
        val ended = account.refreshProfile()
        assertTrue(account.isExpiredTrial(ended))
        assertFalse(ended.writeAccess)
        assertFalse(effectiveAccountSyncAccess(ended))
        assertFalse(ended.effectiveAccountPushAccess())
        assertTrue(ended.access!!.canPull)
    }
}
