package com.dorralin.moji

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.MojiRepository
import com.dorralin.moji.data.UpdateChecker
import com.dorralin.moji.data.UpdateInstaller
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MojiViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MojiRepository(application)
    private val updateChecker = UpdateChecker()
    private val updateInstaller = UpdateInstaller()
    private var refreshJob: Job? = null
    private var launchUpdateChecked = false
    private val mutableState = MutableStateFlow(MojiUiState())

    companion object

    fun checkForUpdates() {
        // Re-entry guard. The flag is set synchronously before the coroutine starts, so a second
        // call in the same frame is ignored.
        if (mutableState.value.updateChecking) return
        mutableState.value = mutableState.value.copy(
            updateChecking = true,
            updateCheckMessage = null,
        )
        viewModelScope.launch {
            runCatching {
                updateChecker.check("0.4.2")
            }.onSuccess { info ->
                mutableState.value = mutableState.value.copy(
                    updateInfo = info,
                    updateChecking = false,
                    updateCheckMessage = null,
                )
            }.onFailure { throwable ->
                mutableState.value = mutableState.value.copy(
                    updateInfo = null,
                    updateChecking = false,
                    updateCheckMessage = throwable.message ?: "检查更新失败，请稍后重试",
                )
            }
        }
    }

    fun checkForUpdatesOnLaunch() {
        // Runs at most once per ViewModel instance. The flag is set before the delay, so repeat
        // calls during the wait start no second check.
        if (launchUpdateChecked) return
        launchUpdateChecked = true
        viewModelScope.launch {
            // Waits 3 seconds before checking. Failures are dropped silently, and updateChecking
            // is never set, so a manual check is not blocked.
            delay(3_000)
            runCatching {
                updateChecker.check("0.4.2")
            }.onSuccess { info ->
                if (info.updateAvailable) {
                    // State changes only when an update exists. A non-null updatePromptVersion
                    // stays until dismissUpdatePrompt clears it.
                    mutableState.value = mutableState.value.copy(
                        updateInfo = info,
                        updateCheckMessage = null,
                        updatePromptVersion = info.latestVersion,
                    )
                }
            }
        }
    }

    fun dismissUpdatePrompt() {
        mutableState.value = mutableState.value.copy(
            updatePromptVersion = null,
        )
    }

    fun downloadAndInstallUpdate(context: Context) {
        // Does nothing until a check has succeeded and stored updateInfo.
        val info = mutableState.value.updateInfo ?: return
        if (mutableState.value.updateDownloading) return
        mutableState.value = mutableState.value.copy(
            updateDownloading = true,
            updateCheckMessage = null,
        )
        viewModelScope.launch {
            runCatching {
                updateInstaller.downloadAndInstall(context, info)
            }.onFailure { throwable ->
                mutableState.value = mutableState.value.copy(
                    updateCheckMessage = throwable.message ?: "下载或安装更新失败",
                )
            }
            // Runs after both success and failure, so a retry is possible.
            mutableState.value = mutableState.value.copy(updateDownloading = false)
        }
    }

    fun showMessage(message: String) {
        mutableState.value = mutableState.value.copy(message = message)
    }

    fun consumeMessage() {
        mutableState.value = mutableState.value.copy(message = null)
    }

    fun refresh() {
        // Cancels the previous refresh so two refreshes never run at once.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch { refreshNow() }
    }

    fun refreshWebDavFailureState() {
        val counts = repository.webDavSync.packetFailureCounts()
        mutableState.value = mutableState.value.copy(
            webDavFailedCount = counts.failed,
            webDavQuarantinedCount = counts.quarantined,
        )
    }

}
