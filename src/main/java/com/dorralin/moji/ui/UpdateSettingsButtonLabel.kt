/*
 * Renders the label inside the update button: a small spinner while an APK download runs,
 * otherwise an update icon, then a short text chosen from the same download flag and from whether
 * the update info carries an APK URL.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.data.AppUpdateInfo

@Composable
internal fun RowScope.UpdateSettingsButtonLabel(state: MojiUiState, info: AppUpdateInfo) {
    if (state.updateDownloading) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Default.SystemUpdate, null)
    }
    Spacer(Modifier.width(6.dp))
    // The download flag wins over the URL check, so the in-progress text shows even when apkUrl is
    // null; otherwise a non-null apkUrl reads as a direct APK download and null as opening the
    // release page.
    Text(
        if (state.updateDownloading) "正在下载 APK" else if (info.apkUrl != null) "下载 APK" else "打开发布页"
    )
}
