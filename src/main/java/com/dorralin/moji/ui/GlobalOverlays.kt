/*
 * Composables for the main screen's section body and for app-wide overlays and confirmation
 * dialogs. SectionPageContent chooses a section body from state.section and passes along the list
 * states and view model it receives. The snackbar and loading overlays each open a separate dialog
 * window, and only while there is something to show. The three prompt dialogs build their text
 * from their inputs and send button taps to caller-supplied callbacks. They keep no state beyond
 * the notes scroll position.
 */
package com.dorralin.moji.ui

import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.dorralin.moji.BuildConfig
import com.dorralin.moji.MainSection
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.ReclipPrompt
import com.dorralin.moji.SnapshotRestorePrompt
import com.dorralin.moji.data.ClipChangeReason

/**
 * Each list keeps the LazyListState the caller passes in, so the caller decides how long a list's
 * scroll position lives.
 */
@Composable
fun SectionPageContent(
    state: MojiUiState,
    modifier: Modifier,
    twoPane: Boolean,
    mediumLandscape: Boolean,
    contentListState: LazyListState,
    quickNotesListState: LazyListState,
    viewModel: MojiViewModel,
    onQuickNotesSelectionActiveChange: (Boolean) -> Unit,
) {
    Box(modifier = modifier) {
        when (state.section) {
            // Collections, clips and notes share one body and one list state; the section value is
            // passed on to ContentSection through state.
            MainSection.COLLECTIONS, MainSection.CLIPS, MainSection.NOTES -> ContentSection(state, twoPane, mediumLandscape, contentListState, viewModel)
            MainSection.QUICK_NOTES -> QuickNotesSection(state, quickNotesListState, viewModel, twoPane, onQuickNotesSelectionActiveChange)
            MainSection.PROFILE -> SettingsSection(state, viewModel)
        }
    }
}

@Composable
fun GlobalSnackbarOverlay(hostState: SnackbarHostState, bottomPadding: Dp) {
    // currentSnackbarData is snapshot state, so reading it here recomposes this overlay when a
    // snackbar is queued or cleared. While none is queued, no dialog window exists.
    if (hostState.currentSnackbarData == null) return
    // A Dialog gets its own window above the activity content. Back press and outside taps never
    // dismiss it, and onDismissRequest does nothing, so only the host state ends it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val dialogView = LocalView.current
        // Make the dialog window transparent, bottom-aligned and non-blocking so touches reach the app beneath.
        SideEffect {
            (dialogView.parent as? DialogWindowProvider)?.window?.apply {
                setDimAmount(0f)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                setGravity(Gravity.BOTTOM)
                // FLAG_NOT_TOUCH_MODAL passes touches outside this window to the windows behind
                // it, and FLAG_NOT_FOCUSABLE leaves key input and back presses with the app.
                addFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                )
                // Full width but content height, so the window covers only the strip holding the
                // snackbar rather than the whole screen.
                setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                )
            }
        }
        // decorFitsSystemWindows is false, so the window can extend under the navigation bar. The
        // host therefore adds that inset first and then the caller's bottomPadding.
        SnackbarHost(
            hostState = hostState,
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, bottom = bottomPadding),
        )
    }
}

/**
 * An empty, non-dismissible dialog window that sits over the app while isLoading is true. It draws
 * nothing but keeps input from reaching the content below.
 */
@Composable
fun GlobalLoadingOverlay(isLoading: Boolean) {
    if (!isLoading) return
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {}
}

/**
 * The caller owns downloading and error; this composable only reflects them and forwards taps.
 */
@Composable
fun UpdateAvailableDialog(
    version: String,
    notes: String,
    downloading: Boolean,
    error: String?,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
) {
    MojiAlertDialog(
        onDismiss = onDismiss,
        title = { Text("发现新版本 $version") },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "当前版本 ${BuildConfig.VERSION_NAME}，以下为本次需要更新的全部内容",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Blank notes skip the scroll box entirely instead of leaving an empty gap.
                if (notes.isNotBlank()) {
                    // Long release notes scroll inside a box capped at 260dp, so the buttons stay
                    // on screen.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 260.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        Text(notes, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                if (error != null) {
                    Text(
                        error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirm = {
            MojiDialogActionButton(onClick = onDownload, enabled = !downloading) {
                // While downloading, the button is disabled and shows a 16dp spinner before its
                // label, so repeated taps cannot fire onDownload again.
                if (downloading) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                }
                Text(if (downloading) "正在下载" else "下载更新")
            }
        },
        dismiss = { MojiDialogTextAction("稍后", onClick = onDismiss, secondary = true) },
    )
}

@Composable
fun SnapshotRestoreDialog(
    prompt: SnapshotRestorePrompt,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog itself neither backs up nor restores anything; it only calls onConfirm or
    // onDismiss.
    MojiAlertDialog(
        onDismiss = onDismiss,
        title = { Text("用云端快照覆盖本机数据？") },
        content = {
            // A prompt raised by a sync carries the snapshot's publish time; a restore started by
            // hand carries 0.
            val published = if (prompt.snapshotPublishedAt > 0L) {
                "云端完整快照（发布于 ${formatMetadataDateTime(prompt.snapshotPublishedAt)}）"
            } else {
                "云端完整快照"
            }
            Text("$published 将覆盖本机的全部内容。恢复前会先备份当前数据库；取消则本地内容保持不变。")
        },
        confirm = { MojiDialogTextAction("备份并恢复", onClick = onConfirm) },
        dismiss = { MojiDialogTextAction("取消", onClick = onDismiss, secondary = true) },
    )
}

@Composable
fun ReclipChangeDialog(
    prompt: ReclipPrompt,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Similarity is taken as a fraction. For example, 0.4567 becomes 45.67 and truncates to 45,
    // and an out-of-range 1.2 becomes 120 and is clamped to 100.
    val percent = (prompt.similarity * 100).toInt().coerceIn(0, 100)
    // An EMPTY reason means nothing usable was fetched, so the dialog offers a retry. Any other
    // reason shows the old and new lengths and the similarity, and asks whether to overwrite
    // anyway. Both cases call the same onConfirm; only the wording differs.
    val message = if (prompt.reason == ClipChangeReason.EMPTY) {
        "未能从原网页重新抓取到有效正文。原网页可能已失效、需要登录，或页面内容已经发生变化。当前剪藏尚未修改，是否再次尝试？"
    } else {
        "重新抓取到的正文与原内容差异较大：原正文约 ${prompt.oldTextLength} 字，新正文约 ${prompt.newTextLength} 字，相似度约 $percent%。原网页可能已失效、改版或被抓成了错误页面。是否仍用新内容覆盖原剪藏？"
    }
    MojiAlertDialog(
        onDismiss = onDismiss,
        title = {
            Text(if (prompt.reason == ClipChangeReason.EMPTY) "未抓取到有效内容" else "原网页内容疑似已变化")
        },
        content = { Text(message) },
        confirm = {
            MojiDialogTextAction(
                if (prompt.reason == ClipChangeReason.EMPTY) "再次尝试" else "仍然覆盖",
                onClick = onConfirm,
            )
        },
        dismiss = {
            MojiDialogTextAction("保留原剪藏", onClick = onDismiss, secondary = true)
        },
    )
}
