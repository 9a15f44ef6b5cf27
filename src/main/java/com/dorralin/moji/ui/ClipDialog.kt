package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Asks for the link to clip when the clipboard holds none. onConfirm gets the text as typed; the
 * view model checks it and shows its complaint through error.
 */
@Composable
fun ClipDialog(
    loading: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var url by rememberSaveable { mutableStateOf("") }
    MojiAlertDialog(
        onDismiss = onDismiss,
        title = { Text("剪藏网页") },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                MojiOutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    placeholder = { Text("粘贴 http 或 https 链接") },
                    singleLine = true,
                    isError = error != null,
                )
                if (error != null) {
                    Text(error, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirm = {
            MojiDialogTextAction(
                if (loading) "剪藏中…" else "剪藏",
                onClick = { onConfirm(url.trim()) },
                enabled = !loading && url.isNotBlank(),
                isPrimary = true,
            )
        },
        dismiss = { MojiDialogTextAction("取消", onClick = onDismiss, isCancel = true) },
    )
}
