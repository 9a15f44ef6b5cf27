/*
 * Gates all app work behind a stored privacy consent. Until consent is given, only the consent
 * screen is shown and a copy of any launch or new intent is held back; once it is accepted,
 * diagnostics, launch refreshes and the main UI start. While the activity is started and
 * consented, a 60-second loop and a network-availability callback drive WebDAV syncs through the
 * view model, and the immediate sync runs after a 3-second delay so close requests fold into one.
 * onStop cancels both jobs and unregisters the callback, so onStart must restart them. Text shared
 * through ACTION_SEND is normalized into a URL and handed to the view model for clipping.
 */
package com.dorralin.moji

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.dorralin.moji.data.ArticleClipper
import com.dorralin.moji.data.DiagnosticLogger
import com.dorralin.moji.data.PrivacyConsentStore
import com.dorralin.moji.ui.LocalImmersiveStatusBar
import com.dorralin.moji.ui.MojiApp
import com.dorralin.moji.ui.MojiTheme
import com.dorralin.moji.ui.PrivacyConsentScreen
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: MojiViewModel by viewModels()
    private val privacyConsentStore by lazy { PrivacyConsentStore(this) }
    /**
     * This is Compose state, so setting it in onPrivacyAccepted recomposes setContent from the
     * consent screen to the app.
     */
    private var privacyAccepted by mutableStateOf(false)
    private var foregroundSyncTimer: Job? = null
    private var foregroundImmediateSync: Job? = null
    /**
     * Holds only the latest intent received before consent; onPrivacyAccepted replays it once and
     * clears it.
     */
    private var pendingShareIntent: Intent? = null
    /**
     * Guards against registering or unregistering the same callback object twice.
     */
    private var networkCallbackRegistered = false
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // onAvailable is called off the main thread, so the check and job launch move to the
            // UI thread; a sync is scheduled only when consented and resumed.
            runOnUiThread {
                if (privacyAccepted && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    scheduleImmediateForegroundSync()
                }
            }
        }
    }

    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        privacyAccepted = privacyConsentStore.isAccepted()
        // Before consent the status bar stays visible whatever the stored preference says.
        applyImmersiveStatusBar(privacyAccepted && viewModel.state.value.immersiveStatusBar)
        if (privacyAccepted) {
            initializeDiagnostics()
            viewModel.checkForUpdatesOnLaunch()
            viewModel.refreshMessagesOnLaunch()
        }
        setContent {
            if (!privacyAccepted) {
                MojiTheme {
                    PrivacyConsentScreen(
                        onAgree = ::onPrivacyAccepted,
                        onDecline = { finishAndRemoveTask() },
                    )
                }
            } else {
                val state by viewModel.state.collectAsState()
                // Re-applies the window insets each time the preference toggles, not only at
                // resume.
                LaunchedEffect(state.immersiveStatusBar) {
                    applyImmersiveStatusBar(state.immersiveStatusBar)
                }
                CompositionLocalProvider(LocalImmersiveStatusBar provides state.immersiveStatusBar) {
                    MojiApp(
                        viewModel = viewModel,
                        windowSizeClass = calculateWindowSizeClass(this),
                        isTablet = resources.configuration.smallestScreenWidthDp >= 600,
                    )
                }
            }
        }
        if (privacyAccepted) {
            // On recreation savedInstanceState is non-null, so the launch intent is not handled
            // again after a rotation.
            if (savedInstanceState == null) handleIntent(intent)
        } else {
            // Keep a copy of the launch intent until consent is given
            pendingShareIntent = intent?.let { Intent(it) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (privacyAccepted) {
            handleIntent(intent)
        } else {
            pendingShareIntent = Intent(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        if (privacyAccepted) {
            registerNetworkCallback()
            // The timer starts here because onStop cancels it, and each start cancels any previous
            // loop first.
            startForegroundSyncTimer()
        }
    }

    override fun onResume() {
        super.onResume()
        if (privacyAccepted) {
            applyImmersiveStatusBar(viewModel.state.value.immersiveStatusBar)
            viewModel.refreshAfterResume()
            viewModel.refreshMessagesOnForeground()
            // Together with onAvailable this can fire twice in a row; the debounce in
            // scheduleImmediateForegroundSync drops the second call.
            scheduleImmediateForegroundSync()
        }
    }

    override fun onStop() {
        // Cancelling both jobs means no sync starts while the activity is not visible.
        foregroundImmediateSync?.cancel()
        foregroundImmediateSync = null
        foregroundSyncTimer?.cancel()
        foregroundSyncTimer = null
        unregisterNetworkCallback()
        super.onStop()
    }

    override fun onDestroy() {
        // Only a finishing destroy counts as a clean exit; a configuration change destroys the
        // activity without finishing it.
        if (isFinishing && privacyAccepted) {
            DiagnosticLogger.markCleanExit(this)
        }
        super.onDestroy()
    }

    private fun initializeDiagnostics() {
        DiagnosticLogger.initialize(this)
        DiagnosticLogger.installCrashHandler(this)
    }

    private fun startForegroundSyncTimer() {
        foregroundSyncTimer?.cancel()
        foregroundSyncTimer = lifecycleScope.launch {
            // Each tick waits a minute, then runs a non-forced sync only if the activity is
            // resumed and online; otherwise the tick is skipped and the loop continues.
            while (isActive) {
                delay(60_000L)
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && hasNetwork()) {
                    viewModel.syncWebDavInForeground(false)
                }
            }
        }
    }

    private fun scheduleImmediateForegroundSync() {
        if (!hasNetwork()) return
        // If a sync is still pending, for example from onResume, a second request within those 3
        // seconds is ignored.
        if (foregroundImmediateSync?.isActive == true) return
        foregroundImmediateSync = lifecycleScope.launch {
            delay(3_000L)
            // Clearing the field before syncing lets a request arriving during the sync schedule a
            // new one.
            foregroundImmediateSync = null
            viewModel.syncWebDavInForeground(force = true)
        }
    }

    private fun hasNetwork(): Boolean {
        // Without a connectivity service, assume the network is available
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        // No active network, or no capabilities for it, counts as offline.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun registerNetworkCallback() {
        if (networkCallbackRegistered) return
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // If registration throws, the flag stays false, so the next onStart tries again.
        runCatching {
            connectivityManager.registerNetworkCallback(request, networkCallback)
        }.onSuccess {
            networkCallbackRegistered = true
        }
    }

    private fun unregisterNetworkCallback() {
        if (!networkCallbackRegistered) return
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
        runCatching {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        }
        // The flag is reset even if unregistering threw, so a later start can register afresh.
        networkCallbackRegistered = false
    }

    private fun onPrivacyAccepted() {
        // The consent is stored first so it survives a restart, then the state flips.
        privacyConsentStore.accept()
        privacyAccepted = true
        initializeDiagnostics()
        applyImmersiveStatusBar(viewModel.state.value.immersiveStatusBar)
        registerNetworkCallback()
        startForegroundSyncTimer()
        viewModel.refreshAfterResume()
        // Replayed only after privacyAccepted is true; otherwise handleIntent would store it as
        // pending again.
        pendingShareIntent?.also { pending ->
            pendingShareIntent = null
            handleIntent(pending)
        }
        viewModel.checkForUpdatesOnLaunch()
        viewModel.refreshMessagesOnLaunch()
        scheduleImmediateForegroundSync()
    }

    private fun applyImmersiveStatusBar(enabled: Boolean) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // While hidden, a swipe shows the bars only for a short time.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (enabled) {
            controller.hide(WindowInsetsCompat.Type.statusBars())
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars())
        }
    }

    private fun handleIntent(intent: Intent?) {
        // A null intent or any action other than ACTION_SEND is ignored.
        if (intent?.action != Intent.ACTION_SEND) return
        if (!privacyAccepted) {
            pendingShareIntent = Intent(intent)
            return
        }
        // Plain text is preferred, with HTML text as the fallback; when neither extra exists
        // nothing happens.
        val rawText = intent.getStringExtra(Intent.EXTRA_TEXT)
            ?: intent.getStringExtra(Intent.EXTRA_HTML_TEXT)
            ?: return
        if (rawText.isBlank()) return
        // Replacing the activity's intent with an empty one keeps later reads of the intent from
        // seeing this share again.
        setIntent(Intent())
        // If normalizeUrl throws, the share is dropped quietly and nothing is clipped.
        runCatching { ArticleClipper.normalizeUrl(rawText) }
            .getOrNull()
            ?.let { viewModel.clipUrl(it) }
    }
}
