/*
 * Builds two settings screens: the help-and-feedback page and the about page. Each one wraps its
 * content in MojiSecondaryPage and MojiSecondarySingleCard. Remembered state decides whether a
 * document page or a confirm dialog is drawn as well, and dismissing it resets that state.
 * Document pages are AboutDocument values rendered as an intro, then heading-and-text pairs, then
 * a close button. Link buttons never open anything themselves; they pass fixed URLs to the
 * caller's onOpenUrl.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import com.dorralin.moji.BuildConfig
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorralin.moji.data.DiagnosticLogger

/**
 * Fixed links that AboutSheet's three link buttons pass unchanged to the caller's onOpenUrl, one
 * constant per button.
 */
private const val AUTHOR_BILIBILI_URL = "https://video.example/space/000000000"
private const val AUTHOR_WECHAT_URL = "https://articles.example/album?id=000000000"
private const val AUTHOR_XIAOHONGSHU_URL = "https://notes.example/user/profile/000000000"

/**
 * Two remembered flags control the overlays: one shows the quick-start document page and the other
 * shows the clear-diagnostics dialog. Both are composed after the help page, and each overlay's
 * dismiss only resets its own flag.
 */
@Composable
internal fun HelpFeedbackSheet(onDismiss: () -> Unit, onMessage: (String) -> Unit) {
    val context = LocalContext.current
    var showClearDiagnosticsConfirm by remember { mutableStateOf(false) }
    var showQuickStart by remember { mutableStateOf(false) }
    // This value is rebuilt on every recomposition but is constant, and it is only handed to
    // HelpFeedbackCardContent.
    val feedbackGroup = "100000000"

    MojiSecondaryPage(title = "帮助反馈", onDismiss = onDismiss, backLabel = "设置") {
        MojiSecondarySingleCard {
            HelpFeedbackCardContent(
                feedbackGroup = feedbackGroup,
                context = context,
                onMessage = onMessage,
                onOpenQuickStart = { showQuickStart = true },
                onOpenDiagnostics = { showClearDiagnosticsConfirm = true },
            )
        }
    }

    // The quick-start document is built inline each time the flag is true. Its back label names
    // the help page it returns to.
    if (showQuickStart) {
        AboutDocumentSheet(
            document = AboutDocument(
                title = "快速入门",
                icon = Icons.AutoMirrored.Filled.MenuBook,
                intro = "先完成一次剪藏或笔记，再按需配置外观和同步。所有本机内容默认保存在本地，只有主动配置 WebDAV 后才会同步。",
                sections = listOf(
                    "剪藏网页" to "复制网页链接后点击剪藏入口，也可以手动粘贴 URL；完成后可在正文中高亮、批注和记录心得。",
                    "笔记与小记" to "笔记适合长期整理，小记适合快速记录；剪藏中的高亮、批注和心得可以继续插入笔记。",
                    "外观与排版" to "设置中的“外观设置”统一管理主题、显示模式、正文字体、字号、行距、段间距和宽度；剪藏还支持对齐与首行缩进。",
                    "同步与备份" to "WebDAV 用于多设备同步，整库导出与恢复用于保存本地数据库和图片。建议首次使用前先完成一次备份。",
                    "帮助与反馈" to "遇到问题可加入 QQ 群，或主动导出诊断日志后再分享；日志不会自动上传。",
                ),
            ),
            backLabel = "帮助反馈",
            onDismiss = { showQuickStart = false },
        )
    }

    // On confirm, the logs are cleared first, then the dialog is hidden, then the result is
    // reported through onMessage. Cancelling or dismissing the dialog only hides it, without
    // clearing anything.
    if (showClearDiagnosticsConfirm) {
        MojiAlertDialog(
            onDismissRequest = { showClearDiagnosticsConfirm = false },
            title = { Text("清理诊断日志") },
            text = { Text("确认清理已保存的诊断日志吗？") },
            confirmButton = {
                MojiDialogTextAction(
                    label = "清理",
                    onClick = {
                        DiagnosticLogger.clear(context)
                        showClearDiagnosticsConfirm = false
                        onMessage("诊断日志已清理")
                    },
                )
            },
            dismissButton = {
                MojiDialogTextAction(
                    label = "取消",
                    onClick = { showClearDiagnosticsConfirm = false },
                    dismissive = true,
                )
            },
        )
    }
}

/**
 * selectedDocument is null while only the about page shows. AboutSheetCardContent's callback sets
 * it to a document, which opens that page, and the page's dismiss sets it back to null. The
 * document page is composed before the about page in this function.
 */
@Composable
internal fun AboutSheet(onDismiss: () -> Unit, onOpenUrl: (String) -> Unit) {
    var selectedDocument by remember { mutableStateOf<AboutDocument?>(null) }

    selectedDocument?.let { document ->
        AboutDocumentSheet(
            document = document,
            backLabel = "关于墨集",
            onDismiss = { selectedDocument = null },
        )
    }

    MojiSecondaryPage(title = "关于墨集", onDismiss = onDismiss, backLabel = "设置") {
        MojiSecondarySingleCard {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The same icon composable can be reused elsewhere because it takes its size from
                // the modifier passed in.
                MojiAppIcon(Modifier.size(56.dp))
                Column {
                    Text("墨集", style = MaterialTheme.typography.titleMedium)
                    // The version shown is BuildConfig.VERSION_NAME with a "v" prefix, so a
                    // version name of 1.2.0 displays as v1.2.0.
                    Text("v${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Each button gets weight(1f), so the three split the row's width into equal thirds
            // after the 8dp gaps.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                AuthorLinkButton(Icons.Default.PlayCircleOutline, "视频", Modifier.weight(1f)) { onOpenUrl(AUTHOR_BILIBILI_URL) }
                AuthorLinkButton(Icons.Default.Article, "文章", Modifier.weight(1f)) { onOpenUrl(AUTHOR_WECHAT_URL) }
                AuthorLinkButton(Icons.Default.Book, "笔记", Modifier.weight(1f)) { onOpenUrl(AUTHOR_XIAOHONGSHU_URL) }
            }
            AboutSheetCardContent(
                onOpenUrl = onOpenUrl,
                onOpenDocument = { selectedDocument = it },
            )
        }
    }
}

/**
 * The same onDismiss serves both the page's back action and the card's close button, so both paths
 * leave the document the same way.
 */
@Composable
private fun AboutDocumentSheet(
    document: AboutDocument,
    backLabel: String,
    onDismiss: () -> Unit,
) {
    MojiSecondaryPage(title = document.title, onDismiss = onDismiss, backLabel = backLabel) {
        MojiSecondarySingleCard {
            AboutDocumentCardContent(document = document, onClose = onDismiss)
        }
    }
}

/**
 * A SettingsRow with a fixed 60dp minimum height and tighter padding and spacing, so every
 * document entry drawn through it has the same size.
 */
@Composable
internal fun AboutDocumentRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    SettingsRow(
        icon = icon,
        title = title,
        subtitle = subtitle,
        onClick = onClick,
        minHeight = 60.dp,
        verticalPadding = 8.dp,
        itemSpacing = 2.dp,
    )
}

/**
 * The height is fixed at 36dp and horizontal padding is small, so the button fits in a third of
 * the row. The icon has no content description, which leaves the label as the button's readable
 * text. maxLines = 1 keeps a long label from making the button taller.
 */
@Composable
private fun AuthorLinkButton(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(36.dp),
        shape = RoundedCornerShape(8.dp),
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) {
        Icon(icon, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, maxLines = 1)
    }
}

@Composable
internal fun MojiAppIcon(modifier: Modifier = Modifier) {
    // A rounded, solid-colored tile. The drawing inside is inset by 14dp on every side.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF2F5B4E),
    ) {
        Canvas(Modifier.fillMaxSize().padding(14.dp)) {
            // Scales design units on a 22-unit grid to the canvas width.
            fun du(value: Float) = value * size.width / 22f
            // Both x and y go through du, which uses only the width, so the drawing keeps its
            // proportions. On a 44 px wide canvas, du(4f) is 8 px, du(18f) is 36 px and the stroke
            // width du(1.8f) is 3.6 px. A canvas taller than it is wide just leaves empty space
            // below.
            drawLine(
                color = Color.White.copy(alpha = 0.84f),
                start = Offset(du(4f), du(5f)),
                end = Offset(du(18f), du(5f)),
                strokeWidth = du(1.8f),
                cap = StrokeCap.Round,
            )
            drawLine(
                color = Color.White.copy(alpha = 0.84f),
                start = Offset(du(4f), du(8f)),
                end = Offset(du(18f), du(8f)),
                strokeWidth = du(1.8f),
                cap = StrokeCap.Round,
            )
            // The lower two lines are shorter, ending at 14 and then 10 units. Their alpha also
            // drops, from 0.84 to 0.74 and then 0.64, so the stack narrows and fades downward.
            drawLine(
                color = Color.White.copy(alpha = 0.74f),
                start = Offset(du(4f), du(11f)),
                end = Offset(du(14f), du(11f)),
                strokeWidth = du(1.8f),
                cap = StrokeCap.Round,
            )
            drawLine(
                color = Color.White.copy(alpha = 0.64f),
                start = Offset(du(4f), du(14f)),
                end = Offset(du(10f), du(14f)),
                strokeWidth = du(1.8f),
                cap = StrokeCap.Round,
            )
        }
    }
}

/** One document page: its intro, then each heading with its text, and a close action. */
@Composable
private fun AboutDocumentCardContent(document: AboutDocument, onClose: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(document.icon, null, tint = MaterialTheme.colorScheme.primary)
            Text(document.title, style = MaterialTheme.typography.titleMedium)
        }
        Text(document.intro, style = MaterialTheme.typography.bodyMedium)
        // Each section is a Pair, destructured into heading and text and drawn in list order.
        // Every Text is a direct child of the Column, so the 10dp spacing also separates a heading
        // from its own text. An empty section list shows only the header, the intro and the close
        // button.
        document.sections.forEach { (heading, text) ->
            Text(heading, style = MaterialTheme.typography.titleSmall)
            Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // onClose is the same callback the page's back action uses, so pressing this button is
        // equivalent to going back.
        OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("知道了") }
    }
}
