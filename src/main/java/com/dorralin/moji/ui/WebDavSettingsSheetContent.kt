/*
 * Renders the WebDAV settings sheet: connection fields, an auto-sync switch, save, test and sync
 * buttons, snapshot upload and restore, a status message box, and a recovery section for failed
 * packets and missing images. The text fields keep their values in MutableState objects passed in
 * by the caller, and this code only reads and writes them. Every button in the connection form and
 * the snapshot row calls viewModel.saveWebDavConfig(config()) before its own action, so the view
 * model works with what is typed now rather than what was saved earlier. Status such as counters,
 * sync progress and messages is read from MojiUiState. The two irreversible recovery buttons do
 * not act here; they only set confirmation flags that the caller owns.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.R
import com.dorralin.moji.data.WebDavConfig

/**
 * Form state is owned by the caller, and this form only reads and writes it; config is invoked on
 * each click so it reflects the fields at that moment.
 */
@Composable
internal fun WebDavConnectionSettings(
    url: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    state: MojiUiState,
    viewModel: MojiViewModel,
    config: () -> WebDavConfig
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        MojiOutlinedTextField(
            value = url.value,
            onValueChange = { url.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.webdav_url)) },
            placeholder = { Text("https://dav.example.com/path 或 http://192.168.1.10:8080/dav") },
            singleLine = true
        )
        if (url.value.trim().startsWith("http://", true)) {
            Text(
                modifier = Modifier,
                text = "局域网 HTTP WebDAV 可使用，但传输未加密，建议仅在可信网络内使用；连接时会确认地址仅指向局域网，公网 HTTP 连接会被拒绝。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        MojiOutlinedTextField(
            value = username.value,
            onValueChange = { username.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.webdav_username)) },
            singleLine = true
        )
        // The transformation only masks what is displayed; password.value still holds the plain
        // text that config() reads.
        MojiOutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.webdav_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label column all the width the Switch leaves, which keeps the
            // Switch at the row's right edge at its natural size.
            Column(
                modifier = Modifier
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    modifier = Modifier,
                    text = "后台自动同步",
                    style = MaterialTheme.typography.labelLarge
                )
                Text(
                    modifier = Modifier,
                    text = "网络可用且账号权益允许自动同步时定期同步",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The switch shows state.autoSyncEnabled rather than a local value, so it flips only
            // after the view model updates the UI state.
            Switch(
                checked = state.autoSyncEnabled,
                onCheckedChange = { viewModel.setAutoSyncEnabled(it) }
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Saving only persists the typed fields. It starts no network action.
            OutlinedButton(
                modifier = Modifier.weight(1f),
                onClick = {
                    viewModel.saveWebDavConfig(config())
                }
            ) {
                Text(stringResource(R.string.save_config))
            }
            // The config is saved before testing, so the test uses the fields as currently typed;
            // with the calls reversed, it would use the previously saved values.
            OutlinedButton(
                modifier = Modifier.weight(1f),
                onClick = {
                    viewModel.saveWebDavConfig(config())
                    viewModel.testWebDav()
                }
            ) {
                Text(stringResource(R.string.test_connection))
            }
        }
        // A sync counts as active while running or while a step is still reported
        val syncing = state.syncRunning || state.syncStep != null
        // The button is disabled while a sync is active, so a second sync cannot be started from
        // here. Like the other actions, it saves the typed config before syncing.
        Button(
            modifier = Modifier.fillMaxWidth(),
            enabled = !syncing,
            onClick = {
                viewModel.saveWebDavConfig(config())
                viewModel.syncWebDav()
            }
        ) {
            // SyncButtonContent is a RowScope extension, and it can be called here because
            // Button's content lambda runs in a RowScope.
            SyncButtonContent(syncing, state)
        }
    }
}

/**
 * Lays out the connection section, the snapshot section, an optional message box and an optional
 * recovery section, in that order. busy disables only the recovery buttons; the connection and
 * snapshot buttons ignore it.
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
            url = urlState,
            username = usernameState,
            password = passwordState,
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
    // The message box is shown only while webDavMessage is non-null; its text colour comes from
    // the Surface's contentColor.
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
    // The recovery section appears when at least one of the three counters is positive, and each
    // line inside it is guarded by its own counter.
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
                // The button row appears only when packets need attention. Missing images get
                // their own button below it.
                if (state.webDavFailedPackets > 0 || state.webDavQuarantinedPackets > 0) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The layout depends on the quarantine count. With 2 failed and 0
                        // quarantined packets, this retry button fills the row alone. With any
                        // quarantined packet, it shares the row half-and-half with the abandon
                        // button.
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
                            // Abandoning does nothing here; it only sets ignoreQuarantineConfirm
                            // to true for the caller to act on.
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
                    // As with abandoning, this sets cleanupConfirm to true and leaves the deletion
                    // to the caller.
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

/** The sync button's label: a spinner and the reported step while a sync runs. */
@Composable
private fun RowScope.SyncButtonContent(syncing: Boolean, state: MojiUiState) {
    if (syncing) {
        // The spinner is coloured onPrimary to match the filled Button's default content colour.
        // At 18dp it fits the button's height.
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
        Spacer(Modifier.width(8.dp))
        // When syncRunning is true but no step has been reported yet, a generic label is shown
        // instead.
        Text(state.syncStep ?: "同步中")
    } else {
        Text("立即同步")
    }
}

/** Upload the whole database to the remote, or restore from it (the restore asks first). */
@Composable
private fun WebDavSnapshotActions(viewModel: MojiViewModel, config: () -> WebDavConfig) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The typed config is saved first, so the upload targets the address currently in the
        // fields.
        OutlinedButton(
            modifier = Modifier.weight(1f),
            onClick = {
                viewModel.saveWebDavConfig(config())
                viewModel.uploadWebDavSnapshot()
            },
        ) { Text("上传到云端") }
        // This saves the config and then calls restoreWebDavSnapshot; any confirmation before the
        // restore is not handled in this function.
        OutlinedButton(
            modifier = Modifier.weight(1f),
            onClick = {
                viewModel.saveWebDavConfig(config())
                viewModel.restoreWebDavSnapshot()
            },
        ) { Text("从云端恢复") }
    }
}

/**
 * The text has no colour of its own, so it takes the contentColor of the Surface that wraps it in
 * WebDavSettingsContent. The padding keeps it clear of the Surface's rounded edges.
 */
@Composable
private fun WebDavMessageText(message: String) {
    Text(
        text = message,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        style = MaterialTheme.typography.bodySmall,
    )
}
