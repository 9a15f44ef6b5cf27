package com.dorralin.moji

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorralin.moji.data.MojiRepository
import com.dorralin.moji.ui.MojiPalette
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MojiViewModel(
    application: Application,
    val repository: MojiRepository,
) : AndroidViewModel(application) {
    private val mutableState = MutableStateFlow(MojiUiState())

    fun recoverAccount(email: String, token: String, onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            // Clearing the old message first keeps a stale outcome from showing while the request
            // runs.
            mutableState.value = mutableState.value.copy(accountBusy = true, accountMessage = null)
            val result = runCatching { repository.account.recoverAccount(email, token) }
            if (result.isSuccess) {
                mutableState.value = mutableState.value.copy(accountMessage = result.getOrThrow())
            }
            // An exception without a message falls back to a fixed text.
            result.exceptionOrNull()?.let { error ->
                mutableState.value = mutableState.value.copy(accountMessage = error.message ?: "账户恢复失败")
            }
            // Busy is cleared on both paths before onResult, so the callback always sees
            // accountBusy false.
            mutableState.value = mutableState.value.copy(accountBusy = false)
            onResult(result)
        }
    }

    fun deactivateAccountDevice(deviceId: String) {
        launchTask("设备已停用", false) {
            val snapshot = repository.account.deactivateDevice(deviceId)
            mutableState.value = mutableState.value.copy(accountSnapshot = snapshot)
        }
    }

    fun reactivateAccountDevice() {
        launchTask("当前设备已重新启用", false) {
            val snapshot = repository.account.reactivateCurrentDevice()
            // Theme access is recomputed from the new snapshot so the palette lock follows the
            // reactivated device.
            mutableState.value = mutableState.value.copy(
                accountSnapshot = snapshot,
                themeAccessUnlocked = repository.account.themeAccessAllowed(snapshot),
            )
        }
    }

    fun redeemAccountCard(code: String, onResult: (Result<Unit>) -> Unit = {}) {
        viewModelScope.launch {
            val result = runCatching {
                val snapshot = repository.account.redeemCard(code)
                val themeAccessAllowed = repository.account.themeAccessAllowed(snapshot)
                mutableState.value = mutableState.value.copy(
                    accountMessage = "卡密兑换成功，权益已更新",
                    accountSnapshot = snapshot,
                    themeAccessUnlocked = themeAccessAllowed,
                )
                // Runs inside runCatching, so an exception here makes the result a failure and
                // overwrites the success message, though the new snapshot stays applied.
                refreshNow()
            }
            if (result.isFailure) {
                mutableState.value = mutableState.value.copy(
                    accountMessage = result.exceptionOrNull()?.message ?: "卡密兑换失败",
                )
            }
            onResult(result)
        }
    }

    fun setThemePalette(palette: MojiPalette) {
        // Palettes other than the default one stay locked until theme access is granted
        if (palette != MojiPalette.TEAL && !mutableState.value.themeAccessUnlocked) {
            // A rejected palette is neither persisted nor applied; only the message changes.
            mutableState.value = mutableState.value.copy(accountMessage = "完成邀请或激活满 30 天后解锁此配色")
            return
        }
        repository.webDavSync.setThemePalette(palette.storageValue)
        mutableState.value = mutableState.value.copy(themePalette = palette)
    }

    fun setReaderFontSize(value: Float) {
        repository.webDavSync.setReaderFontSize(value)
        mutableState.value = mutableState.value.copy(readerFontSizeSp = value)
    }

    companion object
}
