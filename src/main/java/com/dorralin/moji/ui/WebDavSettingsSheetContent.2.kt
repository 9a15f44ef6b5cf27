package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.WebDavConfig

/**
 * config is a function, so the WebDavConfig is built only when a child invokes it, not once per
 * composition.
 */
@Composable
internal fun WebDavSettingsContent(
    state: MojiUiState,
    urlState: MutableState<String>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    viewModel: MojiViewModel,
    config: () -> WebDavConfig,
    busy: Boolean,
    ignoreQuarantineConfirm: MutableState<Boolean>,
    cleanupConfirm: MutableState<Boolean>,
) {
    MojiSecondarySection("连接设置") {
        WebDavConnectionSettings(
            urlState = urlState,
            usernameState = usernameState,
            passwordState = passwordState,
            state = state,
            viewModel = viewModel,
            config = config,
        )
    }
    MojiSecondarySection(
        title = "云端快照",
        body = "与 WebDAV 上的完整数据库副本互通，用于新设备快速追平或整体恢复。",
    ) {
        WebDavSnapshotActions(
            viewModel = viewModel,
            config = config,
        )
    }
    // The message banner appears only while the view model holds a non-null message.
    state.webDavMessage?.let { message ->
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            modifier = Modifier.fillMaxWidth(),
        ) {
            WebDavMessageText(
                message = message,
            )
        }
    }
    // The whole problem section is hidden when the failed, quarantined and unavailable counts are
    // all zero.
    if (state.webDavFailedPackets > 0 || state.webDavQuarantinedPackets > 0 || state.webDavUnavailableAssets > 0) {
        MojiSecondarySection(
            title = "同步问题处理",
            body = "应用不会自动删除正文引用；只有你确认后才执行不可逆操作。",
        ) {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp),
            ) {
                if (state.webDavFailedPackets > 0) {
                    Text(
                        text = "${state.webDavFailedPackets} 个变更包上次未能应用，原始包和游标仍保留；可以手动重新检查。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (state.webDavQuarantinedPackets > 0) {
                    Text(
                        text = "${state.webDavQuarantinedPackets} 个变更包已停止自动重试，游标和原始包仍保留。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (state.webDavUnavailableAssets > 0) {
                    Text(
                        text = "${state.webDavUnavailableAssets} 张图片在本地和云端都没有可用字节。请先确认其他设备或备份中是否还有原图。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The retry action covers both failed and quarantined packets. It is shown if
                // either count is positive, calling the same view-model method.
                if (state.webDavFailedPackets > 0 || state.webDavQuarantinedPackets > 0) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OutlinedButton(
                            onClick = viewModel::retryWebDavQuarantine,
                            enabled = !busy,
                            modifier = if (state.webDavQuarantinedPackets > 0) {
                                Modifier.weight(1f)
                            } else {
                                Modifier.fillMaxWidth()
                            },
                        ) {
                            Text("重新检查失败包")
                        }
                        if (state.webDavQuarantinedPackets > 0) {
                            // Only raises the confirm flag. Giving up on packets is irreversible,
                            // so nothing is discarded until that confirmation is accepted.
                            OutlinedButton(
                                onClick = { ignoreQuarantineConfirm.value = true },
                                enabled = !busy,
                                modifier = Modifier.weight(1f),
                            ) {
                                Text("放弃失败包并推进")
                            }
                        }
                    }
                }
                if (state.webDavUnavailableAssets > 0) {
                    // Also only sets a confirm flag. Per the section text, deleting images stays
                    // behind an explicit user confirmation.
                    OutlinedButton(
                        onClick = { cleanupConfirm.value = true },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("删除原始字节缺失的图片")
                    }
                }
            }
        }
    }
}
