package com.dorralin.moji

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun MojiViewModel.launchTask(showLoading: Boolean = true, requiresWrite: Boolean = true, block: suspend () -> Unit, successMessage: String? = null) {
    viewModelScope.launch {
        if (showLoading) mutableState.value = mutableState.value.copy(isLoading = true, message = null)
        runCatching {
            // The check runs inside runCatching, so a refusal becomes the read-only message rather
            // than an uncaught error.
            if (requiresWrite) checkWriteAccess()
            block()
        }
            .onSuccess {
                if (successMessage != null) mutableState.value = mutableState.value.copy(message = successMessage)
            }
            .onFailure { error -> mutableState.value = mutableState.value.copy(message = if (error.message == "write_access_denied") "试用已结束，当前为只读模式" else error.message ?: "操作失败") }
        // Runs after success and failure alike, so the loading flag set above is always cleared.
        if (showLoading) mutableState.value = mutableState.value.copy(isLoading = false)
    }
}
