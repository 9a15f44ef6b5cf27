package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.MessageCenterStore
import com.dorralin.moji.data.MojiRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class MojiViewModel(application: Application) : AndroidViewModel(application) {
    val repository = MojiRepository(application)
    private val messageCenter = MessageCenterStore(application)
    private val mutableState = MutableStateFlow(MojiUiState())

    fun testWebDav() {
        viewModelScope.launch {
            logDiagnostic("info", "webdav_test_started", "开始测试 WebDAV 连接")
            // Earlier results are cleared so a stale message is not shown while testing.
            mutableState.value = mutableState.value.copy(
                webDavTesting = true,
                webDavTestMessage = null,
                statusMessage = null,
            )
            runCatching { repository.webDavSync.testConnection() }
                .onSuccess { message ->
                    logDiagnostic("info", "webdav_test_succeeded", message)
                    mutableState.value = mutableState.value.copy(
                        webDavTestMessage = message,
                        statusMessage = message,
                    )
                }
                .onFailure { error ->
                    val message = error.message ?: "连接测试失败"
                    logDiagnostic(
                        level = "error",
                        event = "webdav_test_failed",
                        message = message,
                        details = mapOf("stack" to error.stackTraceToString()),
                    )
                    mutableState.value = mutableState.value.copy(
                        webDavTestMessage = message,
                        statusMessage = message,
                    )
                }
            // Reached on both success and failure, so the testing flag always resets.
            mutableState.value = mutableState.value.copy(webDavTesting = false)
        }
    }

    /**
     * 触发一次完整的消息拉取。
     * 1. 复用 MessageCenterStore.refresh() 拉取消息
     * 2. 然后再拉一次账户消息并合并
     */
    fun refreshMessages(force: Boolean = false) {
        // The flag is set before launching, on the caller's thread, so a second call made before
        // the coroutine starts is dropped rather than starting a parallel refresh.
        if (mutableState.value.messagesRefreshing) return
        mutableState.value = mutableState.value.copy(messagesRefreshing = true)
        viewModelScope.launch {
            // A failure here is only logged, so account messages are still fetched and published.
            runCatching { messageCenter.refresh("0.4.2", force) }
                .onFailure { error ->
                    logDiagnostic("warn", "messages.refresh.failed", error.message ?: "拉取消息失败")
                }
            // Account messages are merged after the local refresh so one publish covers both
            // sources.
            refreshAccountMessages()
            publishMessages()
            mutableState.value = mutableState.value.copy(messagesRefreshing = false)
        }
    }

    /**
     * 标记消息已读。其中属于服务端的消息 ID 会回传服务器。
     */
    fun markMessagesRead(ids: List<String>) {
        // Marked and published locally first, so the UI updates without waiting for the server.
        messageCenter.markRead(ids, "android", "0.4.2")
        publishMessages()
        // Only server-known IDs are sent back; local-only IDs never leave the device.
        val serverIds = ids.filter { messageCenter.serverMessageIds().contains(it) }
        if (serverIds.isEmpty()) return
        viewModelScope.launch {
            val result = runCatching { repository.account.markAccountMessagesRead(serverIds) }
            // Republishes only when the merge actually changed some read state.
            result.onSuccess { merged ->
                if (messageCenter.mergeReadIds(merged) > 0) publishMessages()
            }.onFailure { error ->
                logDiagnostic(
                    "warn",
                    "messages.read.sync.failed",
                    error.message ?: "回传已读失败",
                )
            }
        }
    }

    /**
     * 为服务端消息回报事件。
     * 本地消息不触发。
     */
    fun reportMessageEvent(id: String, event: String) {
        // Local messages have no server ID, so nothing is reported for them.
        if (!messageCenter.serverMessageIds().contains(id)) return
        viewModelScope.launch {
            repository.account.reportAccountMessageEvent(id, event, "android")
        }
    }

    /** 拉取账户消息并合并进 messageCenter。失败只记录日志。 */
    private suspend fun refreshAccountMessages() {
        val response: JSONObject? = runCatching {
            repository.account.fetchAccountMessages("android", "0.4.2")
        }.onFailure { error ->
            logDiagnostic(
                "warn",
                "messages.account.failed",
                error.message ?: "拉取账号消息失败",
            )
        }.getOrNull()
        // On a failed fetch the stored server messages stay unchanged.
        if (response == null) return
        messageCenter.applyServerMessages(response)
    }

    companion object
}
