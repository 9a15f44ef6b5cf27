/*
 * Builds a help-and-feedback section of four tappable rows separated by inset dividers. It holds
 * no state of its own. Two rows hand control straight to the caller's callbacks. One row copies
 * the group number to the clipboard, and one exports diagnostic logs through DiagnosticLogger.
 * Both of those report back to the user only through onMessage. The context is used for the
 * clipboard service and for sharing.
 */
package com.dorralin.moji.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorralin.moji.data.DiagnosticLogger

/**
 * The two open callbacks belong to the caller, which shows the guide and the dialog; this content
 * only asks for them to open and never closes them.
 */
@Composable
internal fun ColumnScope.HelpFeedbackCardContent(
    feedbackGroup: String,
    context: Context,
    onMessage: (String) -> Unit,
    onOpenQuickStart: () -> Unit,
    onOpenDiagnostics: () -> Unit,
) {
    MojiSecondarySection(title = "帮助与反馈", description = "遇到问题时可加入 QQ 群反馈；诊断日志仅保存在本机，导出后再主动分享，不包含正文、图片或密码。") {
        Column(Modifier) {
            SettingsRow(icon = Icons.AutoMirrored.Filled.MenuBook, title = "快速入门", subtitle = "了解剪藏、笔记、外观、同步和备份的最短使用路径", onClick = onOpenQuickStart)
            // Each divider is indented by 72.dp from the start edge, and all three use the same
            // value so they line up.
            HorizontalDivider(modifier = Modifier.padding(start = 72.dp), color = MaterialTheme.colorScheme.outlineVariant)
            // The safe cast and safe call skip the copy if the service is missing or not a
            // ClipboardManager; the confirmation message is sent either way.
            SettingsRow(icon = Icons.Default.ChatBubbleOutline, title = "QQ交流群", subtitle = "QQ群：$feedbackGroup（点击复制群号）", onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                clipboard?.setPrimaryClip(ClipData.newPlainText("Moji QQ群", feedbackGroup))
                onMessage("QQ群号已复制")
            })
            HorizontalDivider(modifier = Modifier.padding(start = 72.dp), color = MaterialTheme.colorScheme.outlineVariant)
            // runCatching keeps an exception from share inside the click handler; a null error
            // message falls back to the fixed placeholder text in the toast string.
            SettingsRow(
                icon = Icons.Default.Description,
                title = "导出诊断日志",
                subtitle = "仅在你主动操作后分享，不会自动上传",
                onClick = {
                    runCatching { DiagnosticLogger.share(context) }
                        .onFailure { error ->
                            onMessage("导出诊断日志失败：${error.message ?: "未知错误"}")
                        }
                },
            )
            HorizontalDivider(modifier = Modifier.padding(start = 72.dp), color = MaterialTheme.colorScheme.outlineVariant)
            // Unlike export, nothing is deleted here; the row only triggers onOpenDiagnostics.
            SettingsRow(
                icon = Icons.Default.DeleteOutline,
                title = "清理诊断日志",
                subtitle = "删除本机已有应用与崩溃日志",
                onClick = onOpenDiagnostics,
            )
        }
    }
}
