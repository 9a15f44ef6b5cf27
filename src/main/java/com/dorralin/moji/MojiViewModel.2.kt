package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.AccountDeletionResult
import com.dorralin.moji.ui.MojiPalette
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Each update replaces the whole MojiUiState via copy() of the latest value, so fields set by
 * other calls are kept.
 */
class MojiViewModel(application: Application) : AndroidViewModel(application) {
    private val mutableState = MutableStateFlow(MojiUiState())

    companion object

    fun verifyAccountCode(
        email: String,
        code: String,
        referralCode: String = "",
        onResult: (Result<Unit>) -> Unit = {},
    ) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(isLoading = true, infoMessage = null)
            // A throw here, including one from refreshNow(), makes the result a failure, while any
            // account already stored above stays in state.
            val result = runCatching {
                val account = repository.account.verifyCode(
                    email = email,
                    code = code,
                    referralCode = referralCode,
                )
                val themeAccessAllowed = repository.account.themeAccessAllowed(account)
                val current = mutableState.value
                // Without theme access the palette falls back to TEAL; a permitted user keeps the
                // current one.
                mutableState.value = current.copy(
                    accountSnapshot = account,
                    themePalette = if (themeAccessAllowed) current.themePalette else MojiPalette.TEAL,
                    themeAccessRequired = themeAccessAllowed,
                    infoMessage = "已登录墨集账户",
                )
                refreshNow()
            }
            // The callback runs before the error message is set and isLoading is cleared, so it
            // still sees the loading state.
            onResult(result)
            if (result.isFailure) {
                mutableState.value = mutableState.value.copy(
                    infoMessage = result.exceptionOrNull()?.message ?: "登录失败",
                )
            }
            mutableState.value = mutableState.value.copy(isLoading = false)
        }
    }


    fun refreshAccountState() {
        viewModelScope.launch {
            // Falls back to the locally cached account when the profile refresh fails.
            val account = runCatching {
                repository.account.refreshProfile()
            }.getOrElse {
                repository.account.snapshot()
            }
            val themeAccessAllowed = repository.account.themeAccessAllowed(account)
            val syncedPalette = if (themeAccessAllowed) {
                mutableState.value.themePalette
            } else {
                MojiPalette.TEAL
            }
            // The palette is saved to sync settings before the UI state changes, so lost theme
            // access is stored as TEAL.
            repository.webDavSync.setThemePalette(syncedPalette.storageValue)
            mutableState.value = mutableState.value.copy(
                accountSnapshot = account,
                themePalette = syncedPalette,
                themeAccessRequired = themeAccessAllowed,
            )
        }
    }


    fun deleteAccount(onResult: (Result<AccountDeletionResult>) -> Unit = {}) {
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(isLoading = true, infoMessage = null)
            val result = runCatching {
                val deletion = repository.account.deleteAccount()
                repository.account.snapshot()
                deletion
            }
            // On failure only isLoading changes; the error reaches the caller through onResult.
            if (result.isSuccess) {
                val deletion = result.getOrThrow()
                val palette = MojiPalette.TEAL
                repository.webDavSync.setThemePalette(palette.storageValue)
                val current = mutableState.value
                val account = repository.account.snapshot()
                mutableState.value = current.copy(
                    accountSnapshot = account,
                    themePalette = palette,
                    themeAccessRequired = false,
                    infoMessage = deletion.message,
                )
            }
            mutableState.value = mutableState.value.copy(isLoading = false)
            // The callback runs after isLoading is cleared.
            onResult(result)
        }
    }
}
