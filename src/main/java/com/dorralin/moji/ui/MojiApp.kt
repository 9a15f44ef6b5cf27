/*
 * Root composable that turns the view model's state into the whole screen. It collects the state,
 * builds the font family and theme, and derives the layout flags from the window size class and
 * the tablet flag. It wires section switching and back handling, then draws the main content
 * inside the background. Dialogs are layered on top whenever their state field is non-null or
 * true, followed by the loading overlay and the snackbar. Each message is shown for about two
 * seconds and then cleared through consumeMessage, which re-keys the effect that shows it.
 */
package com.dorralin.moji.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.windowsizeclass.WindowHeightSizeClass
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorralin.moji.MainSection
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.isContentSection
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun MojiApp(
    viewModel: MojiViewModel,
    windowSizeClass: WindowSizeClass,
    isTablet: Boolean
) {
    val context = LocalContext.current
    // The State object is kept as well as the delegated value, so MojiAppContent can be handed the
    // live State and read it itself.
    val uiState = viewModel.state.collectAsState()
    val state by uiState
    val snackbarHostState = remember { SnackbarHostState() }
    // This MutableState is owned here and passed down, so the flag survives recomposition of
    // MojiAppContent.
    val quickNotesSelectionActive = remember { mutableStateOf(false) }

    // 自定义快速消失的 Snackbar 控制（2秒持续时间后主动关闭）
    LaunchedEffect(state.message) {
        // A null message does nothing. If a new message arrives before consumeMessage runs, this
        // effect is cancelled along with its child job, and the newer message replaces the older
        // one.
        state.message?.let { msg ->
            // 并发显示，以便等待定时消失
            val showJob = launch {
                // showSnackbar suspends until the snackbar is dismissed, so it runs in its own job
                // while the effect counts down.
                snackbarHostState.showSnackbar(msg)
            }
            // This fixed 2000 ms wait sets the visible time, whatever duration the host would
            // otherwise use.
            delay(2000)
            // 主动 dismiss 触发退出
            snackbarHostState.currentSnackbarData?.dismiss()
            showJob.join() // 等待显示任务结束后清理状态
            // Clearing the message sets the effect's key back to null, so the same text can be
            // shown again later.
            viewModel.consumeMessage()
        }
    }

    // 字体设置变化时重新构建界面字体
    val systemMono = remember(state.uiFontFamily, state.readerFontFamily, state.readerImportedFontId) {
        // This is rebuilt only when one of the three font keys changes, not on every state
        // emission.
        mojiUiFontFamily(
            context = context,
            uiFontFamily = state.uiFontFamily,
            readerFontFamily = state.readerFontFamily,
            readerImportedFontId = state.readerImportedFontId
        )
    }

    MojiTheme(
        palette = state.themePalette,
        mode = state.themeMode,
        family = systemMono
    ) {
        // For example, a tablet whose width class is Compact is still not treated as compact.
        val compactLayout = windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact && !isTablet
        // By the definition of usesTwoPane, this is exactly the negation of compactLayout.
        val twoPaneLayout = usesTwoPane(windowSizeClass.widthSizeClass, windowSizeClass.heightSizeClass, isTablet)
        // This works out the same as twoPaneLayout. A Compact-width phone gets false for every
        // section, and a tablet or a Medium/Expanded width gets true.
        val showRail = shouldShowRail(
            widthSizeClass = windowSizeClass.widthSizeClass,
            section = state.section,
            contentSelected = state.selectedContent != null,
            heightSizeClass = windowSizeClass.heightSizeClass,
            isTablet = isTablet
        )
        val listState = rememberLazyListState()
        val quickNotesListState = rememberLazyListState()
        // The key is the first item's kind and id, such as "note-42". It is null when the list is
        // empty.
        val firstContentKey = state.content.firstOrNull()?.let { "${it.kind}-${it.id}" }
        // Both list states are owned here, so the content list jumps to the top on a new request
        // or when its first item changes.
        LaunchedEffect(state.contentRequestId, firstContentKey) {
            listState.scrollToItem(0)
        }
        // This scope is used only by selectSection, to scroll the quick-notes list outside of
        // composition.
        val coroutineScope = rememberCoroutineScope()
        // 再次点击当前分区时回到其起点；合集入口总是通过 openCollection 重新初始化。
        val selectSection: (MainSection) -> Unit = { target ->
            when {
                target == MainSection.COLLECTIONS -> viewModel.openCollection()
                // Reselecting the current section calls setSection again. Quick notes also scroll
                // their list to the top, and reselecting the profile does nothing.
                state.section == target -> when (target) {
                    MainSection.CLIPS, MainSection.NOTES -> viewModel.setSection(target)
                    MainSection.QUICK_NOTES -> {
                        viewModel.setSection(target)
                        coroutineScope.launch { quickNotesListState.scrollToItem(0) }
                    }
                    MainSection.COLLECTIONS -> viewModel.openCollection()
                    MainSection.PROFILE -> Unit
                }
                else -> viewModel.setSection(target)
            }
        }
        // In single-pane mode, a selected item fills the screen, so it counts as a search-style
        // view that Back must unwind.
        val searchVisible = state.searchExpanded ||
            state.query.isNotEmpty() ||
            state.referenceReturnContent != null ||
            (!twoPaneLayout && state.selectedContent != null)
        // Back is intercepted only while searchVisible is true. Otherwise the system handles it.
        BackHandler(enabled = searchVisible) {
            // For example, single-pane with an item open goes to navigateBackFromContent, while
            // two-pane with no pending reference return just closes the search.
            if (state.referenceReturnContent == null && (twoPaneLayout || state.selectedContent == null)) {
                viewModel.closeSearch()
            } else {
                viewModel.navigateBackFromContent()
            }
        }

        MojiLiquidBackground {
            MojiAppContent(
                compactWidth = compactLayout,
                selectSection = selectSection,
                showRail = showRail,
                windowSizeClass = windowSizeClass,
                mediumLandscape = isMediumLandscape(
                    windowSizeClass.widthSizeClass,
                    windowSizeClass.heightSizeClass
                ),
                uiState = uiState,
                quickNotesSelectionActive = quickNotesSelectionActive,
                viewModel = viewModel,
                clipActionLoading = state.clipLoading || state.reclipLoading,
                context = context,
                twoPane = twoPaneLayout,
                contentListState = listState,
                quickNotesListState = quickNotesListState
            )
        }

        // 全局对话框
        if (state.clipDialogOpen) {
            ClipDialog(
                loading = state.clipLoading,
                error = state.clipError,
                onDismiss = viewModel::closeClipDialog,
                onConfirm = viewModel::clipUrl
            )
        }
        state.clipChallengeUrl?.let { url ->
            ZhihuChallengeDialog(
                url = url,
                onDismiss = viewModel::dismissClipChallenge,
                onDone = viewModel::continueAfterClipChallenge
            )
        }
        // One dialog serves both creating a new quick note and editing an existing one.
        if (state.creatingQuickNote || state.editingQuickNote != null) {
            QuickNoteDialog(state = state, viewModel = viewModel)
        }
        state.reclipPrompt?.let { prompt ->
            ReclipChangeDialog(
                prompt = prompt,
                onDismiss = viewModel::cancelReclip,
                onConfirm = viewModel::confirmReclip
            )
        }
        state.snapshotRestorePrompt?.let { prompt ->
            SnapshotRestoreDialog(
                prompt = prompt,
                onDismiss = viewModel::cancelWebDavSnapshotRestore,
                onConfirm = viewModel::confirmWebDavSnapshotRestore
            )
        }
        state.updatePromptVersion?.let { version ->
            val update = state.updateInfo
            // If an APK URL exists, it is downloaded and installed. Otherwise the release page
            // opens in a viewer. If no update info is loaded, nothing happens.
            UpdateAvailableDialog(
                version = version,
                notes = update?.releaseNotes.orEmpty(),
                downloading = state.updateDownloading,
                error = state.updateError,
                onDownload = {
                    if (update?.apkUrl != null) {
                        viewModel.downloadAndInstallUpdate(context)
                    } else if (update != null) {
                        // runCatching absorbs the ActivityNotFoundException thrown when no app can
                        // handle the view intent.
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.releaseUrl)))
                        }
                    }
                },
                onDismiss = viewModel::dismissUpdatePrompt
            )
        }
        if (state.messagesSheetOpen) {
            // Choosing update closes the sheet, switches to the profile section and starts a
            // check. Its hint is shown through the snackbar effect above.
            MessagesSheet(
                state = state,
                model = viewModel,
                onDismiss = closeMessagesSheetAction(viewModel),
                onOpen = { url ->
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                },
                onUpdate = {
                    viewModel.closeMessagesSheet()
                    viewModel.setSection(MainSection.PROFILE)
                    viewModel.checkForUpdates()
                    viewModel.showMessage("可在「我的 - 检查更新」中下载新版本")
                }
            )
        }
        state.messagePrompt?.let { prompt ->
            MessageAvailableDialog(
                prompt,
                {
                    // Accepting the prompt clears it before opening the messages sheet, so the two
                    // never show at the same time.
                    viewModel.dismissMessagePrompt()
                    viewModel.openMessagesSheet()
                },
                dismissMessagePromptAction(viewModel)
            )
        }

        // The overlays are drawn last, so they sit above the content and every dialog drawn before
        // them.
        GlobalLoadingOverlay(isLoading = state.loading)
        // The larger 108 dp inset applies only in compact layout with no item selected. Otherwise
        // it is 12 dp.
        GlobalSnackbarOverlay(
            hostState = snackbarHostState,
            bottomPadding = if (compactLayout && state.selectedContent == null) 108.dp else 12.dp
        )
    }
}

/**
 * This is true only for the Medium width class together with the Compact height class. It is
 * passed to the content as mediumLandscape.
 */
fun isMediumLandscape(
    widthSizeClass: WindowWidthSizeClass,
    heightSizeClass: WindowHeightSizeClass
): Boolean = widthSizeClass == WindowWidthSizeClass.Medium &&
    heightSizeClass == WindowHeightSizeClass.Compact

// 两栏判定基于 WindowSizeClass 与设备类型：仅 Compact width 且不是平板时使用单栏，
// 其余宽度（Medium/Expanded）或平板均把详情放入第二栏。
fun usesTwoPane(
    widthSizeClass: WindowWidthSizeClass,
    heightSizeClass: WindowHeightSizeClass = WindowHeightSizeClass.Expanded,
    isTablet: Boolean = false
): Boolean = isTablet || widthSizeClass != WindowWidthSizeClass.Compact

// 导航轨只在非 Compact 宽度或平板上显示；内容分区已选中详情时，需双栏布局才保留导航轨。
fun shouldShowRail(
    widthSizeClass: WindowWidthSizeClass,
    section: MainSection,
    contentSelected: Boolean,
    heightSizeClass: WindowHeightSizeClass = WindowHeightSizeClass.Expanded,
    isTablet: Boolean = false
): Boolean = (isTablet || widthSizeClass != WindowWidthSizeClass.Compact) && (
    usesTwoPane(widthSizeClass, heightSizeClass, isTablet) ||
        !isContentSection(section) ||
        !contentSelected
    )
