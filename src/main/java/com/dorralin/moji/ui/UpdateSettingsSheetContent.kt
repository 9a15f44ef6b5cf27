/*
 * Builds the body of the update settings sheet as one vertical column whose content is picked from
 * MojiUiState in a fixed priority. A running check hides everything else, then an error, then
 * loaded update info, and only when there is no info at all does a plain check button appear.
 * Every action is a callback passed in, so the sheet starts no work itself and only reads
 * updateChecking, updateError, updateInfo and updateDownloading.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorralin.moji.MojiUiState

@Composable
internal fun UpdateSettingsSheetContent(
    state: MojiUiState,
    onOpenInstallSettings: () -> Unit,
    onCheck: () -> Unit,
    onDownloadApk: () -> Unit,
    onOpenUrl: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The check flag is tested first, so an error or info left from an earlier attempt stays
        // hidden while a new check runs.
        if (state.updateChecking) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.5.dp)
                Text("正在连接更新服务")
            }
        } else if (state.updateError != null) {
            Text(
                state.updateError!!,
                color = MaterialTheme.colorScheme.error
            )
            // Errors about unknown-source installs offer a shortcut to the install permission settings
            if (state.updateError!!.contains("未知来源")) {
                OutlinedButton(onClick = onOpenInstallSettings, modifier = Modifier.fillMaxWidth()) { Text("去设置") }
            }
            // Retry calls the same onCheck as the initial check button, so it restarts the whole
            // check.
            Button(onClick = onCheck, modifier = Modifier.fillMaxWidth()) { Text("重试") }
        } else {
            val info = state.updateInfo
            // Info with updateAvailable false falls to the next branch, and null info falls to the
            // last.
            if (info != null && info.updateAvailable) {
                Text(
                    "发现新版本 ${info.latestVersion}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "以下为 ${info.currentVersion} 之后到 ${info.latestVersion} 的全部更新内容",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Blank notes skip the box entirely; otherwise the notes scroll inside at most 220
                // dp, so a long changelog cannot push the button far down the sheet.
                if (info.releaseNotes.isNotBlank()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 220.dp)
                            .verticalScroll(rememberScrollState()),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(info.releaseNotes, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // The click follows the same rule as the label: with an apkUrl it downloads
                // through onDownloadApk, otherwise it hands releaseUrl to onOpenUrl. Disabling the
                // button while updateDownloading is set stops repeated taps from starting a second
                // download.
                Button(
                    onClick = {
                        if (info.apkUrl != null) onDownloadApk() else onOpenUrl(info.releaseUrl)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.updateDownloading
                ) { UpdateSettingsButtonLabel(state, info) }
            } else if (state.updateInfo != null) {
                // Reached only when info is present but updateAvailable is false, so a repeat
                // check is offered as a secondary outlined button.
                Text(
                    "已是最新版本",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium
                )
                OutlinedButton(onClick = onCheck, modifier = Modifier.fillMaxWidth()) { Text("再次检查") }
            } else {
                // No info and no error means no check has finished yet, so checking is the only
                // action offered.
                Button(onClick = onCheck, modifier = Modifier.fillMaxWidth()) { Text("检查更新") }
            }
        }
    }
}
