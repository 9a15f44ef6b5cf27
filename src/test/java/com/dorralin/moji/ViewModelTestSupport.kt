package com.dorralin.moji

import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.time.Duration
import java.util.concurrent.Executors
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

/** MojiViewModel(application) as MainActivity gets it, set up as in MojiViewModelTest, after its first load. */
fun newTestViewModel(app: Application): MojiViewModel {
    AndroidKeyStoreStandIn.install()
    installTestWorkManager(app)
    return MojiViewModel(app).also { vm -> vm.awaitUi("first load") { it.content.isNotEmpty() } }
}

/** WorkManager's own set-up on one background thread, which the startup provider does on a device. */
fun installTestWorkManager(app: Application) {
    val background = Executors.newSingleThreadExecutor()
    val configuration = Configuration.Builder().setExecutor(background).setTaskExecutor(background).build()
    WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(background)))
}

/** Runs the main looper (viewModelScope) until the predicate holds; repository work runs on IO threads. */
fun MojiViewModel.awaitUi(what: String, predicate: (MojiUiState) -> Boolean): MojiUiState {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val current = state.value
        if (predicate(current)) return current
        if (System.currentTimeMillis() > deadline) fail("$what never happened: $current")
        Thread.sleep(5)
    }
}

/** Calls a view-model member that reports through onResult and waits for the result. */
fun <T> MojiViewModel.awaitResult(action: MojiViewModel.((Result<T>) -> Unit) -> Unit): Result<T> {
    var result: Result<T>? = null
    action { result = it }
    awaitUi("result") { result != null }
    return result!!
}
