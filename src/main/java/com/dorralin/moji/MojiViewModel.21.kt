package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.MessageCenterStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MojiViewModel(application: Application) : AndroidViewModel(application) {
    private var lastMessageRefreshAt = 0L
    private var launchMessagesChecked = false
    private var messagePollingStarted = false

    private val messageCenter = MessageCenterStore(application)

    internal val mutableState = MutableStateFlow(MojiUiState())

    fun markAllMessagesRead() {
        messageCenter.markAllRead("android", "0.4.2")
        // Local read state shows at once; a failed account call below is ignored.
        publishMessages()
        // Only messages that came from the server need to be marked read on the account.
        val serverUnreadIds = messageCenter.visibleMessages("android", "0.4.2")
            .map { it.id }
            .filter { it in messageCenter.serverMessageIds() }
        if (serverUnreadIds.isEmpty()) return
        viewModelScope.launch {
            runCatching { repository.account.markAccountMessagesRead(serverUnreadIds) }
                .onSuccess { ids ->
                    if (messageCenter.mergeReadIds(ids) > 0) {
                        publishMessages()
                    }
                }
        }
    }

    fun openMessagesSheet() {
        mutableState.value = mutableState.value.copy(messageSheetVisible = true)
    }

    fun closeMessagesSheet() {
        mutableState.value = mutableState.value.copy(messageSheetVisible = false)
    }

    fun dismissMessagePrompt() {
        mutableState.value = mutableState.value.copy(messagePrompt = null)
    }

    private fun publishMessages() {
        mutableState.value = mutableState.value.copy(
            messages = messageCenter.visibleMessages("android", "0.4.2"),
            unreadMessageCount = messageCenter.unreadCount("android", "0.4.2"),
            messageReadIds = messageCenter.readIds(),
        )
    }

    fun refreshMessagesOnLaunch() {
        publishMessages()
        // Polling and the delayed check start once per ViewModel; later calls only republish.
        if (launchMessagesChecked) return
        launchMessagesChecked = true
        startMessagePolling()
        viewModelScope.launch {
            delay(5_000)
            refreshMessagesQuietly()
            maybePromptMessage()
        }
    }

    fun refreshMessagesOnForeground() {
        // lastMessageRefreshAt starts at 0, so the first foreground call always refreshes; later
        // calls are skipped within 30 minutes of the last completed refresh.
        if (System.currentTimeMillis() - lastMessageRefreshAt < MESSAGE_REFRESH_COOLDOWN_MS) return
        viewModelScope.launch {
            refreshMessagesQuietly()
            maybePromptMessage()
        }
    }

    private fun startMessagePolling() {
        if (messagePollingStarted) return
        messagePollingStarted = true
        viewModelScope.launch {
            // Ends when viewModelScope is cancelled as the ViewModel is cleared.
            while (true) {
                delay(MESSAGE_CHECK_INTERVAL_MS)
                refreshMessagesQuietly()
                maybePromptMessage()
            }
        }
    }

    private suspend fun refreshMessagesQuietly() {
        // A failed fetch is only logged, so account messages and the published state still update.
        runCatching { messageCenter.refresh("0.4.2") }
            .onFailure { error ->
                logDiagnostic("warn", "messages.launch.failed", error.message ?: "拉取消息失败")
            }
        refreshAccountMessages()
        // Set even when the fetch failed, so a failure also starts the cooldown.
        lastMessageRefreshAt = System.currentTimeMillis()
        publishMessages()
    }

    private fun maybePromptMessage() {
        // A prompt still showing is kept. Marking it before display stops the next check offering
        // it again.
        if (mutableState.value.messagePrompt != null) return
        val message = messageCenter.pendingNotice("android", "0.4.2") ?: return
        messageCenter.markPrompted(message.id)
        mutableState.value = mutableState.value.copy(messagePrompt = message)
    }

    fun clearWebDavMessage() {
        mutableState.value = mutableState.value.copy(webDavMessage = null)
    }

    companion object {
        /**
         * 6 * 60 * 60,000 ms = 21,600,000 ms, six hours between background checks.
         */
        private const val MESSAGE_CHECK_INTERVAL_MS = 6 * 60 * 60_000L
        private const val MESSAGE_REFRESH_COOLDOWN_MS = 30 * 60_000L
    }
}
