package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.MojiRepository
import com.dorralin.moji.data.WebDavConfig
import com.dorralin.moji.data.effectiveAccountSyncAccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MojiViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var repository: MojiRepository
    internal val mutableState = MutableStateFlow(MojiUiState())
    internal var pendingManualSnapshotRestore = false

    fun saveWebDavConfig(config: WebDavConfig) {
        val previousConfig = repository.getWebDavSync().config()
        repository.getWebDavSync().saveConfig(config)
        // The state shows the config as read back from the store after saving, not the argument as
        // passed.
        val savedConfig = repository.getWebDavSync().config()
        val cloudReady = repository.getWebDavSync().baselineReady()
        val message = if (cloudReady) {
            "WebDAV 设置已保存"
        } else {
            "WebDAV 设置已保存，请先选择上传到云端或从云端恢复"
        }
        val failureCounts = repository.getWebDavSync().packetFailureCounts()
        mutableState.value = mutableState.value.copy(
            webDavConfig = savedConfig,
            webDavAutoSyncEnabled = repository.getWebDavSync().autoSyncEnabled(),
            syncReadyMessage = message,
            lastSyncMessage = message,
            syncFailedCount = failureCounts.failed,
            syncQuarantinedCount = failureCounts.quarantined
        )
        AutoSyncScheduler.configure(getApplication())
        // Enqueue only when the settings actually changed and a baseline exists. An unchanged
        // save, or one made before the first upload or restore, schedules nothing.
        if (previousConfig != config && cloudReady) {
            AutoSyncScheduler.enqueueSoon(getApplication(), 10L)
        }
    }

    fun setAutoSyncEnabled(enabled: Boolean) {
        // Entitlement is checked before the baseline. Refusing also writes false to the store, so
        // a stale enabled flag cannot survive.
        if (enabled && !effectiveAccountSyncAccess(repository.getAccount().snapshot())) {
            repository.getWebDavSync().setAutoSyncEnabled(false)
            val message = "当前权益不允许自动同步；仍可从云端恢复数据"
            mutableState.value = mutableState.value.copy(
                webDavAutoSyncEnabled = false,
                syncReadyMessage = message,
                lastSyncMessage = message
            )
            // The scheduler is reconfigured on every path, including refusals, so it follows the
            // stored flag.
            AutoSyncScheduler.configure(getApplication())
            return
        }
        if (enabled && !repository.getWebDavSync().baselineReady()) {
            repository.getWebDavSync().setAutoSyncEnabled(false)
            val message = "请先选择上传到云端或从云端恢复，建立同步基线后才能开启自动同步"
            mutableState.value = mutableState.value.copy(
                webDavAutoSyncEnabled = false,
                syncReadyMessage = message,
                lastSyncMessage = message
            )
            AutoSyncScheduler.configure(getApplication())
            return
        }
        repository.getWebDavSync().setAutoSyncEnabled(enabled)
        // Read back rather than trusting `enabled`, so the message and state match what the store
        // kept.
        val enabledNow = repository.getWebDavSync().autoSyncEnabled()
        val message = if (enabledNow) "后台自动同步已开启" else "后台自动同步已关闭"
        mutableState.value = mutableState.value.copy(
            webDavAutoSyncEnabled = enabledNow,
            syncReadyMessage = message,
            lastSyncMessage = message
        )
        AutoSyncScheduler.configure(getApplication())
        if (enabledNow) {
            AutoSyncScheduler.enqueueSoon(getApplication(), 10L)
        }
    }

    fun syncWebDavInForeground(force: Boolean = false) {
        // Unlike syncWebDav, this returns silently with no message when sync is not allowed or
        // auto sync is off.
        if (!effectiveAccountSyncAccess(repository.getAccount().snapshot()) ||
            !repository.getWebDavSync().autoSyncEnabled()
        ) {
            return
        }
        viewModelScope.launch {
            syncWebDavInForegroundInternal(force)
        }
    }

    fun syncWebDav() {
        if (!effectiveAccountSyncAccess(repository.getAccount().snapshot())) {
            mutableState.value = mutableState.value.copy(
                syncReadyMessage = "当前权益不允许同步；仍可手动从云端恢复",
                lastSyncMessage = "当前权益不允许同步；仍可手动从云端恢复"
            )
            return
        }
        // A manual sync drops any pending snapshot restore and never allows a snapshot overwrite.
        pendingManualSnapshotRestore = false
        launchWebDavSync(allowSnapshotOverwrite = false)
    }

    fun retryWebDavQuarantine() {
        // Ignored without a message while a sync is running or a step is showing.
        if (mutableState.value.syncRunning || mutableState.value.syncStep != null) return
        val affected = repository.getWebDavSync().retryFailedPackets()
        // Zero or negative means nothing was requeued, so no sync is launched.
        if (affected <= 0) {
            val message = "当前没有需要重新检查的失败或隔离变更包"
            mutableState.value = mutableState.value.copy(
                syncReadyMessage = message,
                lastSyncMessage = message
            )
            return
        }
        val failureCounts = repository.getWebDavSync().packetFailureCounts()
        mutableState.value = mutableState.value.copy(
            syncReadyMessage = "已重新排队 $affected 个失败或隔离变更包，正在重新检查",
            lastSyncMessage = "已重新排队 $affected 个失败或隔离变更包，正在重新检查",
            syncFailedCount = failureCounts.failed,
            syncQuarantinedCount = failureCounts.quarantined
        )
        pendingManualSnapshotRestore = false
        launchWebDavSync(allowSnapshotOverwrite = false)
    }

    fun ignoreWebDavQuarantine() {
        if (mutableState.value.syncRunning || mutableState.value.syncStep != null) return
        val affected = repository.getWebDavSync().ignoreQuarantinedPackets()
        if (affected <= 0) {
            val message = "当前没有可以忽略的隔离变更包"
            mutableState.value = mutableState.value.copy(
                syncReadyMessage = message,
                lastSyncMessage = message
            )
            return
        }
        val failureCounts = repository.getWebDavSync().packetFailureCounts()
        mutableState.value = mutableState.value.copy(
            syncReadyMessage = "已忽略 $affected 个隔离变更包，正在重新同步",
            lastSyncMessage = "已忽略 $affected 个隔离变更包，正在重新同步",
            syncFailedCount = failureCounts.failed,
            syncQuarantinedCount = failureCounts.quarantined
        )
        pendingManualSnapshotRestore = false
        launchWebDavSync(allowSnapshotOverwrite = false)
    }
}
