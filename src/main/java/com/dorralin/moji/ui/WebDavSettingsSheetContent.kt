package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
 * Form state is owned by the caller, and this class only reads and writes it; config is invoked on
 * each click so it reflects the fields at that moment.
 */
private class WebDavSettingsSheetContent(
    private val url: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val state: MojiUiState,
    private val viewModel: MojiViewModel,
    private val config: () -> WebDavConfig
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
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
            // Masking affects display only; password.value still holds the plain text that config
            // reads.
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
                // No local toggle state; the switch shows the new value only once the view model
                // updates autoSyncEnabled in state.
                Switch(
                    checked = state.autoSyncEnabled,
                    onCheckedChange = { viewModel.setAutoSyncEnabled(it) }
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                OutlinedButton(
                    modifier = Modifier.weight(1f),
                    onClick = {
                        viewModel.saveWebDavConfig(config())
                    }
                ) {
                    Text(stringResource(R.string.save_config))
                }
                // Saves the current fields before testing, so the test call is issued only after
                // the entered values have been handed to the view model.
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
            // Disabled while a sync is active, so this button cannot start a second sync on top of
            // a running one.
            Button(
                modifier = Modifier.fillMaxWidth(),
                enabled = !syncing,
                onClick = {
                    viewModel.saveWebDavConfig(config())
                    viewModel.syncWebDav()
                }
            ) {
                SyncButtonContent(syncing, state)
            }
        }
    }
}
