/*
 * Robolectric Compose tests drive the profile settings page the way the app composes it, against a
 * stub account service, a stub release server and a real WebDAV server. ProfileTestBase starts one
 * account stub per test instance and points the app at it through a system property before each
 * test. Each test calls showProfile to build a fresh view model and its UI, clicks by visible
 * text, then polls with await or awaitState until the view model's state changes. The tests then
 * check side effects such as started intents, clipboard contents, written zip files and values
 * stored through webDavSync.
 */
package com.dorralin.moji.ui

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.installTestWorkManager
import com.dorralin.moji.data.ApacheWebDavServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.account.AccountStubServer
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.releases.ReleaseStubServer

/** The profile page, through SettingsSection(state, viewModel) as the app shows it, with the account stand-in. */
@Config(qualifiers = "w411dp-h2400dp")
abstract class ProfileTestBase {
    /**
     * Tests render into a plain ComponentActivity so that intents started from the UI can be read
     * back through its shadow.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    protected val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Started while the test instance is built, so every test method gets its own stub server, and
     * tearDown stops it.
     */
    protected val account = AccountStubServer().start()
    /**
     * Set only by showProfile, so awaitState must not run before showProfile has built the view
     * model.
     */
    protected lateinit var viewModel: MojiViewModel

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        com.dorralin.moji.forgetFileProviderRoots()
        // Set before any test builds its view model, so account calls can be pointed at this
        // test's stub URL.
        System.setProperty("moji.account.baseUrl", account.baseUrl)
        // WorkManager's own set-up (the manifest has no startup provider); saving WebDAV settings
        // configures the auto sync through it.
        installTestWorkManager(app)
    }

    @After
    fun tearDown() {
        // The property is cleared so the stub URL does not carry over into later tests in the same
        // JVM.
        System.clearProperty("moji.account.baseUrl")
        account.stop()
    }

    /** The profile page, and the messages sheet where MojiApp shows it. */
    protected fun showProfile() {
        // Each call builds a new view model on the application context and replaces the previous
        // UI content.
        viewModel = MojiViewModel(app)
        compose.setContent {
            MojiTheme {
                val state by viewModel.state.collectAsState()
                SettingsSection(state, viewModel)
                // The sheet is composed only while the state asks for it, so tests can open it
                // through the view model and see it appear.
                if (state.messagesSheetOpen) {
                    MessagesSheet(state, viewModel, closeMessagesSheetAction(viewModel), onOpen = {}, onUpdate = {})
                }
            }
        }
    }

    /**
     * The predicate reads the latest state on each poll, so it sees changes posted by coroutines
     * that finished between polls.
     */
    protected fun awaitState(what: String, predicate: (MojiUiState) -> Boolean) = await(what) { predicate(viewModel.state.value) }

    /** Runs the main looper (viewModelScope) until the condition holds; repository work runs on IO threads. */
    protected fun await(what: String, condition: () -> Boolean) {
        // A 15 second real-time budget is shared by the whole wait, not by each poll.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            // Compose is settled first, and then 20 ms of main-looper time is run so
            // viewModelScope continuations posted from IO threads are delivered before the
            // condition is checked.
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            // On timeout the message carries the full state, which shows what did change.
            if (System.currentTimeMillis() > deadline) fail("$what never happened: ${viewModel.state.value}")
            // This short real-time sleep gives the repository's IO threads time to make progress
            // between polls.
            Thread.sleep(5)
        }
    }

    /**
     * Matches an editable node whose text includes the label, so fields are found by the label the
     * user sees rather than by test tags.
     */
    protected fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))
}

/** The profile page's jobs. */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest : ProfileTestBase() {

    @Test
    fun signInByEmailCodeAgainstTheAccountService() {
        showProfile()
        // This opens the account and device page, where the email sign-in form lives.
        compose.onNodeWithText("账户设备").performClick()
        field("QQ 邮箱").performTextInput("reader@example.com")
        // The first request is sent before the agreement box is ticked, so the refusal hint must
        // appear and no code should be mailed.
        compose.onNodeWithText("获取验证码").performClick()
        // The agreement is checked before anything is sent.
        compose.onNodeWithText("请先阅读并同意《用户协议》和《隐私政策》").assertExists()
        compose.onNodeWithText("我已阅读并同意").performClick()
        compose.onNodeWithText("获取验证码").performClick()
        // The code is read back from the stub, which records the last code it issued for each
        // address.
        await("code mailed") { account.lastCodeFor("reader@example.com") != null }
        field("验证码").performTextInput(account.lastCodeFor("reader@example.com")!!)
        compose.onNodeWithText("登录").performClick()
        awaitState("signed in") { it.account.connected }
        assertEquals("reader@example.com", viewModel.state.value.account.email)
        // Unpaid: the palettes stay locked after signing in.
        assertEquals(false, viewModel.state.value.themeAccessUnlocked)
    }

    /**
     * The sheet refreshes the account once on opening: signed out, from the cache, so no refresh is
     * still on its way when a deletion is answered.
     */
    private fun signInOnTheOpenSheet() {
        showProfile()
        compose.onNodeWithText("账户设备").performClick()
        // Requesting and checking the code go straight through the view model, while the sheet
        // stays open for the deletion tests that follow.
        viewModel.requestAccountCode("reader@example.com")
        await("code mailed") { account.lastCodeFor("reader@example.com") != null }
        viewModel.verifyAccountCode("reader@example.com", account.lastCodeFor("reader@example.com")!!)
        // The wait also needs loading to be false, so no account refresh is still running when the
        // deletion starts.
        awaitState("signed in") { it.account.connected && !it.loading }
    }

    // At 411dp wide, Compose never idles here once the recovery dialog with its fields is open.
    @Test
    @Config(qualifiers = "w320dp-h2400dp")
    fun aDeletedAccountIsRecoveredWithTheTokenTheSheetShows() {
        signInOnTheOpenSheet()
        compose.onNodeWithText("注销账号").performScrollTo().performClick()
        compose.onNodeWithText("确认注销").performClick()
        awaitState("deleted") { !it.account.connected && !it.loading }
        compose.onNodeWithContentDescription("复制恢复凭证").performClick()
        // The copy button puts the recovery token on the system clipboard, and the next check
        // confirms that the same token is shown on screen.
        val token = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        compose.onNodeWithText(token).assertExists()
        compose.onNodeWithText("知道了").performClick()
        compose.onNodeWithText("找回账号").performScrollTo().performClick()
        // Replacement rather than input is used here, so whatever text the email field already
        // holds is overwritten.
        field("邮箱").performTextReplacement("reader@example.com")
        field("恢复凭证").performTextInput(token)
        compose.onNodeWithText("找回").performClick()
        awaitState("recovered") { it.message == "账户已恢复，请重新登录" }
    }

    @Test
    fun aDeletionThatCannotReachTheServiceIsTold() {
        signInOnTheOpenSheet()
        // With the stub stopped, the deletion request cannot reach the service.
        account.stop()
        compose.onNodeWithText("注销账号").performScrollTo().performClick()
        compose.onNodeWithText("确认注销").performClick()
        awaitState("the failure is shown") { it.message != null && !it.loading }
        // A failed deletion leaves the account connected, and only a message reports the failure.
        assertTrue(viewModel.state.value.account.connected)
    }

    @Test
    fun lockedPaletteIsRefusedAndSendsToAccountWhileThemeModeSwitches() {
        showProfile()
        compose.onNodeWithText("外观设置").performClick()
        compose.onNodeWithText("宣纸暖墨").performClick()
        // Tapping a locked palette leaves the palette at TEAL, shows the unlock hint, and keeps
        // "teal" in storage.
        assertEquals(MojiPalette.TEAL, viewModel.state.value.themePalette)
        assertEquals("完成邀请或激活满 30 天后解锁此配色", viewModel.state.value.message)
        assertEquals("teal", viewModel.repository.webDavSync.themePalette())

        // The theme mode is not locked, so switching to dark both applies the mode and persists
        // it.
        compose.onNodeWithText("深色").performClick()
        assertEquals(MojiThemeMode.DARK, viewModel.state.value.themeMode)
        assertEquals("dark", viewModel.repository.webDavSync.themeMode())

        // The unlock hint acts as a link: it leaves the appearance page and shows the account
        // page, where the recovery entry is visible.
        compose.onNodeWithText("完成邀请或账户激活满 30 天后解锁全部配色，前往账户查看").performClick()
        compose.onNodeWithText("找回账号").assertExists()
        compose.onNodeWithText("配色主题").assertDoesNotExist()
    }

    @Test
    fun backupExportStartsFromTheImportSheet() {
        showProfile()
        compose.onNodeWithText("导入导出").performClick()
        compose.onNodeWithText("导出备份").performClick()
        val activity = shadowOf(compose.activity)
        // The export asks the system for a document to create, and the test reads that pending
        // request back.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("application/zip", request.intent.type)

        val target = File(Files.createTempDirectory("backup").toFile(), "moji-backup.zip")
        // The result is delivered as if the user had picked a file URI in a temporary folder, so
        // the backup is written there.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        awaitState("backup written") { it.message == "备份已导出" }
        // Entry names are read until nextEntry returns null, and a non-empty list shows that a
        // real zip was written.
        val entries = ZipInputStream(target.inputStream()).use { zip ->
            generateSequence { zip.nextEntry?.name }.toList()
        }
        assertTrue(entries.toString(), entries.isNotEmpty())
    }

    @Test
    fun messagesSheetOpensAMessageAndMarksItRead() {
        // A message published for the android platform is one the app should fetch and count as
        // unread.
        account.publishMessage(
            JSONObject().put("id", "welcome").put("title", "欢迎使用").put("body", "第一条消息")
                .put("publishedAt", "2025-01-01T08:00:00Z").put("platforms", JSONArray(listOf("android"))),
        )
        showProfile()
        // The refresh is forced so the fetch runs now instead of waiting for any throttle.
        viewModel.refreshMessages(force = true)
        awaitState("messages fetched") { it.messagesUnreadCount == 1 }
        compose.onNodeWithText("消息中心").performScrollTo().performClick()
        compose.onNodeWithText("欢迎使用").performClick()
        compose.onNodeWithText("第一条消息").assertExists()
        // Opening the message records its id as read, which brings the unread count from 1 to 0.
        assertEquals(setOf("welcome"), viewModel.state.value.messagesReadIds)
        assertEquals(0, viewModel.state.value.messagesUnreadCount)
    }

    @Test
    fun updateSheetShowsTheNewReleaseAndTheWayToTheInstallSetting() {
        val releases = Files.createTempDirectory("releases").toFile()
        // Each release is a version folder that holds its notes and a 1 KiB APK.
        File(releases, "v0.5.0").apply { mkdirs() }.also {
            it.resolve("notes.md").writeText("新增消息中心")
            it.resolve("moji-0.5.0.apk").writeBytes(ByteArray(1024))
        }
        val server = ReleaseStubServer(releases).start()
        // The earlier trust store settings are saved and then restored in finally, so the stub's
        // certificate does not stay trusted for other tests.
        val saved = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword").associateWith { System.getProperty(it) }
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        try {
            showProfile()
            compose.onNodeWithText("检查更新").performScrollTo().performClick()
            awaitState("update check") { !it.updateChecking }
            compose.onNodeWithText("发现新版本 0.5.0").assertExists()
            compose.onNodeWithText("新增消息中心").assertExists()

            // Without the install permission the installer sends the user to the system setting, and
            // the sheet offers the way there again.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
            compose.onNodeWithText("下载 APK").performClick()
            awaitState("download refused") { !it.updateDownloading && it.updateError != null }
            // The refused download itself starts the unknown-sources setting, and the "去设置" button
            // then starts it again for this package.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(compose.activity).nextStartedActivity.action)
            compose.onNodeWithText("去设置").performClick()
            val setting = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
            // The setting is opened for the app's own package, through a package: URI.
            assertEquals("package:com.dorralin.moji", setting.data.toString())
        } finally {
            server.stop()
            releases.deleteRecursively()
            saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        }
    }

    @Test
    fun diagnosticLogsAreSharedAsAZip() {
        showProfile()
        compose.onNodeWithText("帮助反馈").performScrollTo().performClick()
        compose.onNodeWithText("导出诊断日志").performClick()
        // The logs are offered through a chooser that wraps an ACTION_SEND intent carrying the zip
        // as a stream.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/zip", send.type)
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The zip is served through the app's FileProvider under the diagnostics path, and it is
        // read back through the content resolver like any receiving app would.
        assertTrue(stream.toString(), stream.toString().startsWith("content://com.dorralin.moji.fileprovider/diagnostics/"))
        val names = ZipInputStream(app.contentResolver.openInputStream(stream)!!).use { zip ->
            generateSequence { zip.nextEntry?.name }.toList()
        }
        assertTrue(names.toString(), "diagnostics-info.json" in names)
    }
}

/** The WebDAV sheet against a real apache2 WebDAV server. */
@RunWith(RobolectricTestRunner::class)
class ProfileWebDavSettingsTest : ProfileTestBase() {
    /**
     * The rule starts the WebDAV server and gives its URL and credentials to each test.
     */
    @get:Rule
    val dav = ApacheWebDavServer()

    @Test
    fun webDavConfigWithoutAddressIsRefusedAndAGoodOneConnects() {
        showProfile()
        compose.onNodeWithText("WebDAV 同步").performClick()
        field("用户名").performTextInput(dav.user)
        field("密码").performTextInput(dav.password)
        compose.onNodeWithText("测试连接").performClick()
        // With a user name and password but no address, the connection test is refused with a
        // message instead of being attempted.
        awaitState("refusal") { it.webDavMessage == "请先填写 WebDAV 地址、用户名和密码" }

        field("WebDAV 地址").performTextInput(dav.baseUrl)
        compose.onNodeWithText("测试连接").performClick()
        awaitState("connection test") { !it.syncRunning && it.webDavMessage?.startsWith("WebDAV 连接成功") == true }
        // A successful test also saves the settings, so the stored config must equal the server's.
        assertEquals(dav.config(), viewModel.repository.webDavSync.config())
    }
}
