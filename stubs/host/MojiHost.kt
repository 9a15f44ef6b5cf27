// The start of the app on this machine, which has no Android device: Robolectric is the host. It
// starts the stand-ins (account and release servers, the device keystore, the WebView renderer),
// launches MainActivity as the launcher would, and after each step given on the command line writes
// a screenshot (PNG) and the texts on screen, so a person can drive the app through its own UI:
//   mvn -o test -Dtest=MojiHost -Dsurefire.failIfNoSpecifiedTests=false -Dmoji.steps="accept,section:NOTES"
// Steps: accept, decline, section:<CLIPS|NOTES|COLLECTIONS|QUICK_NOTES|PROFILE>, tap:<text>[#n],
// long:<text>[#n], scroll:<text>, type:<text> (into the focused field, else the last), paste, code,
// file:<path>, allow-install, share:<url>, back, wait:<ms>, swipe-left (a finger's quick swipe across
// the middle of the screen), page:<script> (run in the topmost page, as a finger or the keyboard acts;
// a comma in a step is written \,). It plays the system's part and no more:
// the pickers (file:), the keyboard (type:, paste), the person's mail (code), the install setting
// (allow-install) and the device's back. Output: target/host/screen-N.png and screen-N.txt, which
// also lists each page's text ("page: "), each print request ("print: ") and the activities the app started (-Dmoji.target=<dir> moves it to <dir>/host).
// -Dmoji.messages=<file> publishes a JSON array of announcements; -Dmoji.webdav=<port> starts a WebDAV server there.
package stubs.host

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.espresso.IdlingPolicies
import java.util.concurrent.TimeUnit
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.dorralin.moji.MainActivity
import com.dorralin.moji.MainSection
import com.dorralin.moji.data.ApacheWebDavServer
import com.dorralin.moji.ui.sections
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import stubs.account.AccountStubServer
import stubs.documents.TreeDocumentsProvider
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.print.PrintPanelStandIn
import stubs.releases.ReleaseStubServer
import stubs.webview.HtmlUnitWebView

/**
 * One run of the app: the stand-ins, MainActivity launched with [launchIntent], and the steps. The
 * Compose rule's clock drives the app's frames and keeps its endless animations from running on.
 */
class MojiHostSession(private val compose: ComposeTestRule, launchIntent: Intent? = null) : AutoCloseable {
    val account = AccountStubServer().start()
    private val releases: ReleaseStubServer? = startReleases()
    private val webdav: ApacheWebDavServer? = System.getProperty("moji.webdav")?.let { ApacheWebDavServer(it.toInt()).apply { before() } }
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    val controller: ActivityController<MainActivity>

    init {
        // A screen that keeps moving (a dialog's text cursor) is never idle; the host goes on after this long.
        IdlingPolicies.setMasterPolicyTimeout(3, TimeUnit.SECONDS)
        AndroidKeyStoreStandIn.install()
        System.setProperty("moji.account.baseUrl", account.baseUrl)
        System.getProperty("moji.messages")?.let { path ->
            val messages = JSONArray(File(path).readText())
            for (i in 0 until messages.length()) account.publishMessage(messages.getJSONObject(i))
        }
        webdav?.let { println("WebDAV server: ${it.baseUrl} user ${it.user} password ${it.password}") }
        // WorkManager's own set-up on one background thread, which the startup provider does on a device.
        val background = Executors.newSingleThreadExecutor()
        val configuration = Configuration.Builder().setExecutor(background).setTaskExecutor(background).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(background)))
        controller = Robolectric.buildActivity(MainActivity::class.java, launchIntent ?: Intent(Intent.ACTION_MAIN)).setup()
        settle()
    }

    val activity: MainActivity get() = controller.get()

    /** The release stand-in listens on 443 under GitHub's names; a folder of releases may be given with -Dmoji.releases. */
    private fun startReleases(): ReleaseStubServer? = runCatching {
        val folder = System.getProperty("moji.releases")?.let(::File)
            ?: Files.createTempDirectory("moji-releases").toFile().apply { deleteOnExit() }
        ReleaseStubServer(folder).start().also {
            System.setProperty("javax.net.ssl.trustStore", it.trustStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }
    }.onFailure { println("release stand-in not started: ${it.message}") }.getOrNull()

    /** Turns the main looper (and so the app's coroutines, WebViews and frames) for [millis] of real time. */
    fun settle(millis: Long = 1500) {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            // The looper's and the rule's clocks go no faster than real time, so a message stays as long as it would.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            compose.mainClock.advanceTimeBy(16)
            Thread.sleep(16)
        }
        runCatching { compose.waitForIdle() }
    }

    fun step(step: String) {
        val name = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (name) {
            "accept" -> tap("同意并继续")
            "decline" -> tap("不同意并退出应用")
            "section" -> {
                val label = sections.first { it.section == MainSection.valueOf(arg) }.label
                // The bar's icon is the lowest node described by the section's label (list items and
                // buttons may show the label as text).
                click(semantics().filter { it.second.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true }
                    .maxBy { it.second.boundsInWindow.top })
            }
            "tap" -> tap(arg)
            "long" -> click(pick(arg), hold = 1000)
            "scroll" -> scrollTo(arg)
            "type" -> type(arg)
            "paste" -> type((app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.coerceToText(app) ?: "").toString())
            "code" -> type(account.outbox.lastOrNull()?.code ?: error("no code was mailed"))
            "file" -> pickFile(File(arg))
            "allow-install" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            "share" -> controller.newIntent(shareIntent(arg))
            "back" -> back()
            "wait" -> settle(arg.toLong())
            "swipe-left" -> swipeLeft()
            "page" -> (pages().lastOrNull() ?: error("no page on screen")).evaluateJavascript(arg) { println("page: $it") }
            else -> error("unknown step: $step")
        }
        settle()
    }

    /** Every semantics node on screen with the window root it lies in, window by window. */
    private fun semantics(): List<Pair<View, SemanticsNode>> {
        val out = mutableListOf<Pair<View, SemanticsNode>>()
        fun walk(root: View, node: SemanticsNode) {
            out += root to node
            node.children.forEach { walk(root, it) }
        }
        fun find(root: View, view: View) {
            if (view is ViewRootForTest) walk(root, view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is ViewGroup) for (i in 0 until view.childCount) find(root, view.getChildAt(i))
        }
        windowRoots().filter { it.isShown }.forEach { find(it, it) }
        return out
    }

    private fun nodes(text: String): List<Pair<View, SemanticsNode>> {
        val all = semantics()
        return all.filter { (_, node) -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            .ifEmpty { all.filter { (_, node) -> node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text) } }
            .ifEmpty { error("nothing on screen reads \"$text\"") }
    }

    /** A finger's tap (or a press held for [hold] ms) at the middle of the node, given to its window as the device would. */
    private fun click(target: Pair<View, SemanticsNode>, hold: Long = 0) {
        val center = target.second.boundsInWindow.center
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, center.x, center.y, 0)
            target.first.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (action == MotionEvent.ACTION_DOWN) repeat((hold / 50).toInt()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                compose.mainClock.advanceTimeBy(50)
            }
        }
    }

    /** A quick leftward swipe across the middle of the topmost window, given to it as a finger's. */
    private fun swipeLeft() {
        val root = windowRoots().last { it.isShown }
        val down = SystemClock.uptimeMillis()
        val xs = listOf(0.75f, 0.6f, 0.45f, 0.3f)
        xs.forEachIndexed { i, x ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; xs.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, root.width * x, root.height / 2f, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }

    /** The WebViews on screen, window by window; the last is the topmost page. */
    private fun pages(): List<WebView> {
        fun find(view: View): List<WebView> = when {
            !view.isShown -> emptyList()
            view is WebView -> listOf(view)
            view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        return windowRoots().flatMap(::find)
    }

    /** The first node that reads [text]; "text#n" gives the n-th. */
    private fun pick(text: String): Pair<View, SemanticsNode> {
        val index = text.substringAfterLast('#', "").toIntOrNull()
        return if (index == null) nodes(text).first() else nodes(text.substringBeforeLast('#'))[index - 1]
    }

    fun tap(text: String) = click(pick(text))

    /** The keyboard: sets the text of the focused field, or of the last field when none is focused. */
    private fun type(text: String) {
        val fields = semantics().filter { SemanticsActions.SetText in it.second.config }
        val field = fields.lastOrNull { it.second.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.last()
        field.second.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    /** A finger's scroll: the scrollable container around the node (or the largest one, while the node is not there yet) moves until the node is in view. */
    private fun scrollTo(text: String) {
        repeat(20) {
            // Where the node lies, unclipped: a node outside its container's view has empty clipped bounds.
            val target = runCatching { pick(text) }.getOrNull()?.second?.let { Rect(it.positionInWindow, it.size.toSize()) to it }
            var container = target?.second?.parent
            while (container != null && SemanticsActions.ScrollBy !in container.config) container = container.parent
            val area = container ?: semantics().map { it.second }.filter { SemanticsActions.ScrollBy in it.config }
                .maxByOrNull { it.boundsInWindow.width * it.boundsInWindow.height } ?: error("nothing on screen scrolls")
            val view = area.boundsInWindow
            val dy = when {
                target == null -> view.height * 0.8f
                target.first.bottom > view.bottom -> target.first.bottom - view.bottom + view.height * 0.1f
                target.first.top < view.top -> target.first.top - view.top - view.height * 0.1f
                else -> return
            }
            area.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy)
            settle(300)
        }
    }

    /** The system picker: answers the activity that waits for a result with [file], or with a tree of the folder for the folder picker. */
    private fun pickFile(file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("no picker is open")
        val uri = if (request.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) TreeDocumentsProvider.serve(file) else Uri.fromFile(file)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The device's back: the topmost window (a dialog or sheet) handles it first, else the activity. */
    private fun back() {
        val top = windowRoots().lastOrNull { it.isShown }
        if (top == null || top === activity.window.decorView) return activity.onBackPressedDispatcher.onBackPressed()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) top.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
    }

    /** The activities that the app started since the last call (action, type, data, text extra). */
    fun startedActivities(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed().map { intent ->
        val shown = (intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: intent)
        "started: " + listOfNotNull(intent.action, shown.takeIf { it !== intent }?.action, shown.type, shown.dataString, shown.getStringExtra(Intent.EXTRA_TEXT)).joinToString(" ")
    }

    /** The print requests made since the last call (job, document, paper). */
    fun printRequests(): List<String> =
        generateSequence { PrintPanelStandIn.requests.removeFirstOrNull() }.map { "print: ${it.jobName} | ${it.documentName} | ${it.paperSize}" }.toList()

    /** The texts on screen, window by window, in reading order; then what each page shows. */
    fun texts(): List<String> {
        if (activity.isFinishing || activity.isDestroyed) return listOf("(the activity has ended)")
        return semantics().flatMap { (_, node) ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" }) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" }
        } + pages().flatMap { page -> Shadow.extract<HtmlUnitWebView>(page).pageText().lines().filter(String::isNotBlank).map { "page: $it" } }
    }

    /** Draws the activity's window and then each dialog window over it, as the screen shows them. */
    fun screenshot(file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        for (root in windowRoots().filter { it !== decor && it.isShown && it.width > 0 }) {
            val params = root.layoutParams as? WindowManager.LayoutParams
            if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val gravity = params?.gravity ?: Gravity.CENTER
            val x = (bitmap.width - root.width) / 2f
            val y = if (gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM) {
                (bitmap.height - root.height).toFloat()
            } else {
                (bitmap.height - root.height) / 2f
            }
            canvas.save()
            canvas.translate(x, y)
            root.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowRoots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    override fun close() {
        if (!activity.isDestroyed) runCatching { controller.pause().stop().destroy() }
        // Lets the window's recomposer finish its cancellation (its coroutines run on the rule's
        // clock), so no later composition waits on it.
        shadowOf(Looper.getMainLooper()).idle()
        runCatching { compose.mainClock.advanceTimeBy(1000) }
        shadowOf(Looper.getMainLooper()).idle()
        account.stop()
        releases?.stop()
        webdav?.after()
    }

    companion object {
        fun shareIntent(url: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
    }
}

/** The start command's test class; it does nothing unless -Dmoji.steps is given (empty: the first screen only). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HtmlUnitWebView::class, PrintPanelStandIn::class], qualifiers = "w411dp-h891dp-xhdpi")
@OptIn(ExperimentalTestApi::class)
class MojiHost {
    /** The app's coroutines resume on the main thread, as on a device. */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun start() {
        val steps = System.getProperty("moji.steps") ?: return
        val out = File(System.getProperty("moji.target") ?: "target", "host").apply { deleteRecursively(); mkdirs() }
        MojiHostSession(compose).use { session ->
            println("account stand-in: ${session.account.baseUrl} (sign-in codes are printed here and kept in its outbox)")
            fun record(index: Int, step: String) {
                session.screenshot(File(out, "screen-$index.png"))
                val texts = session.texts() + session.printRequests() + session.startedActivities()
                File(out, "screen-$index.txt").writeText("# after: $step\n" + texts.joinToString("\n") + "\n")
                println("screen-$index ($step): ${texts.joinToString(" | ")}")
            }
            record(0, "start")
            steps.split(Regex("""(?<!\\),""")).map { it.replace("\\,", ",").trim() }.filter(String::isNotEmpty).forEachIndexed { index, step ->
                session.step(step)
                record(index + 1, step)
            }
        }
    }
}
