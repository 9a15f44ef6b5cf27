/*
 * Builds the settings list as one column of eight tappable rows with inset dividers between them.
 * Each row's subtitle is computed from MojiUiState on every recomposition. A tap either sets one
 * of the caller-owned MutableState flags to true or calls into MojiViewModel. This code only ever
 * sets those flags to true and never resets them to false.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorralin.moji.BuildConfig
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import java.text.DateFormat
import java.util.Date

/**
 * Takes one flag per row that opens something. The messages row is the exception: it has no flag
 * and goes through the view model.
 */
@Composable
internal fun SettingsSectionColumnContent(
    state: MojiUiState,
    viewModel: MojiViewModel,
    showAccount: MutableState<Boolean>,
    showAppearance: MutableState<Boolean>,
    showWebDav: MutableState<Boolean>,
    showDataTransfer: MutableState<Boolean>,
    showHelpFeedback: MutableState<Boolean>,
    showUpdate: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
) {
    Column {
        SettingsRow(
            icon = ProfileAccountIcon,
            title = "账户设备",
            subtitle = if (state.account.connected) state.account.email else "可选邮箱登录，管理推荐与主题权限",
            onClick = { showAccount.value = true }
        )
        // Every divider has the same 72 dp start inset and outlineVariant colour. Changing the
        // inset means editing all seven copies.
        HorizontalDivider(modifier = Modifier.padding(start = 72.dp), color = MaterialTheme.colorScheme.outlineVariant)
        SettingsRow(
            icon = ProfileAppearanceIcon,
            title = "外观设置",
            subtitle = "配色主题、浅色/深色模式",
            onClick = { showAppearance.value = true }
        )
        HorizontalDivider(modifier = Modifier.padding(start = 72.dp), color = MaterialTheme.colorScheme.outlineVariant)
        SettingsRow(
            icon = ProfileSyncIcon,
            title = "WebDAV 同步",
            subtitle = when {
                // The branch order matters here. An incomplete WebDAV config shows "未配置" even when
                // lastSyncAt is set.
                !state.webDavConfig.complete -> "未配置"
                // lastSyncAt is read as epoch milliseconds through Date(Long) and formatted with
                // the device locale's short date and time. A value of 0 or below falls through to
                // "已配置".
                state.lastSyncAt > 0L -> "上次同步 ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(state.lastSyncAt))}"
                else -> "已配置"
            },
            onClick = {
                viewModel.refreshWebDavFailureState()
                showWebDav.value = true
            }
        )
        HorizontalDivider(modifier = Modifier.padding(start = 72.dp), color = MaterialTheme.colorScheme.outlineVariant)
        SettingsRow(
            icon = ProfileImportIcon,
            title = "导入导出",
            subtitle = "导入文章，或导出与恢复完整数据备份",
            onClick = { showDataTransfer.value = true }
        )
        HorizontalDivider(modifier = Modifier.padding(start = 72.dp), color = MaterialTheme.colorScheme.outlineVariant)
        SettingsRow(
            icon = ProfileHelpIcon,
            title = "帮助反馈",
            subtitle = "获取帮助、反馈问题或导出诊断日志",
            onClick = { showHelpFeedback.value = true }
        )
        HorizontalDivider(modifier = Modifier.padding(start = 72.dp), color = MaterialTheme.colorScheme.outlineVariant)
        SettingsRow(
            icon = ProfileMessageIcon,
            title = "消息中心",
            subtitle = if (state.messagesUnreadCount > 0) "${state.messagesUnreadCount} 条未读消息" else "版本更新与活动通知",
            loading = state.messagesRefreshing,
            badge = state.messagesUnreadCount > 0,
            onClick = { viewModel.openMessagesSheet() }
        )
        HorizontalDivider(modifier = Modifier.padding(start = 72.dp), color = MaterialTheme.colorScheme.outlineVariant)
        SettingsRow(
            icon = ProfileUpdateIcon,
            title = "检查更新",
            subtitle = when {
                // An in-progress check takes precedence over any earlier result. A null updateInfo
                // makes the safe call yield null, which is not true, so the row shows the current
                // BuildConfig version.
                state.updateChecking -> "正在检查"
                state.updateInfo?.updateAvailable == true -> "发现 ${state.updateInfo.latestVersion}"
                else -> "当前版本 ${BuildConfig.VERSION_NAME}"
            },
            loading = state.updateChecking,
            onClick = {
                showUpdate.value = true
                viewModel.checkForUpdates()
            }
        )
        HorizontalDivider(modifier = Modifier.padding(start = 72.dp), color = MaterialTheme.colorScheme.outlineVariant)
        SettingsRow(
            icon = ProfileAboutIcon,
            title = "关于",
            subtitle = "墨集 Android",
            onClick = { showAbout.value = true }
        )
    }
}
