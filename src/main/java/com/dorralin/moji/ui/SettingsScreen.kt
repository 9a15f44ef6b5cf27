/*
 * Builds the settings screen and the full-screen sheets and dialogs it opens. SettingsSection
 * keeps one remembered boolean per sheet and passes those states to SettingsSectionContent, so a
 * tap anywhere in the list can open a sheet. The sheets are drawn conditionally above the list.
 * Document-picker launchers are registered up front and wired into the import sheet, and their
 * results go to the view model. WebDavSettingsSheet holds its own editable copies of the WebDAV
 * fields and two confirmation flags. UpdateSettingsSheet only lays out a version header around
 * content supplied by its caller, and SettingsRow is the shared tappable row layout.
 */
package com.dorralin.moji.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorralin.moji.BuildConfig
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.WebDavConfig
import com.dorralin.moji.data.shouldShowAccountStatusBanner
import kotlin.text.trim

@Composable
fun SettingsSection(
    state: MojiUiState,
    viewModel: MojiViewModel
) {
    // Captured once and reused by the update and about callbacks, which start activities from the
    // composition's context.
    val context = LocalContext.current
    // The flags are MutableStates so the profile list (SettingsSectionContent) can raise them.
    val webDavFlag = remember { mutableStateOf(false) }
    // Each flag is remembered without a key, so it survives recomposition but resets to false when
    // SettingsSection leaves the composition.
    val accountFlag = remember { mutableStateOf(false) }
    val appearanceFlag = remember { mutableStateOf(false) }
    val importFlag = remember { mutableStateOf(false) }
    val updateFlag = remember { mutableStateOf(false) }
    val aboutFlag = remember { mutableStateOf(false) }
    val helpFeedbackFlag = remember { mutableStateOf(false) }
    // The property delegates read and write the same MutableState objects that are passed by
    // reference to SettingsSectionContent, so writes from either side update one shared value.
    var showWebDavSettings by webDavFlag
    var showAccountSettings by accountFlag
    var showAppearanceSettings by appearanceFlag
    var showImportContent by importFlag
    // Holds a picked backup until the user confirms, and doubles as the dialog trigger: the
    // restore dialog is shown exactly while this is non-null.
    var pendingRestoreUri by remember { mutableStateOf<Uri?>(null) }
    var showUpdateSettings by updateFlag
    var showAbout by aboutFlag
    var showHelpFeedback by helpFeedbackFlag

    // OpenMultipleDocuments yields an empty list when the picker is cancelled, and that list is
    // forwarded to importUris unchanged.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        viewModel.importUris(uris)
    }
    // The tree picker returns null on cancel, so importTree only runs when a folder was actually
    // chosen.
    val importTreeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) viewModel.importTree(uri)
    }
    // CreateDocument lets the user pick where the zip is written; a null result from a cancelled
    // save skips writeBackup.
    val backupDataLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        if (uri != null) viewModel.writeBackup(uri)
    }
    // No view model call is made here; assigning the picked URI (or null on cancel) only opens or
    // skips the confirmation dialog below.
    val restoreDataLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        pendingRestoreUri = uri
    }

    // The sheets render in the order listed, each gated by its own flag; more than one can be open
    // if several flags are true.
    if (showWebDavSettings) {
        WebDavSettingsSheet(state, viewModel) { showWebDavSettings = false }
    }
    if (showAccountSettings) {
        AccountSheet(state, viewModel) { showAccountSettings = false }
    }
    // onFeatureLocked clears the appearance flag and sets the account flag in one callback, so the
    // next composition swaps the appearance sheet for the account sheet.
    if (showAppearanceSettings) {
        AppearanceSheet(
            state = state,
            viewModel = viewModel,
            onDismiss = { showAppearanceSettings = false },
            onFeatureLocked = {
                showAppearanceSettings = false
                showAccountSettings = true
            }
        )
    }
    if (showImportContent) {
        // The backup export name embeds System.currentTimeMillis(), so two exports at different
        // times get distinct default names.
        ImportContentSheet(
            onDismiss = { showImportContent = false },
            onPickFiles = { importLauncher.launch(arrayOf("*/*")) },
            onPickFolder = { importTreeLauncher.launch(null) },
            onPickBackupExport = { backupDataLauncher.launch("moji-backup-${System.currentTimeMillis()}.zip") },
            onPickBackupImport = { restoreDataLauncher.launch(arrayOf("application/zip", "application/octet-stream")) }
        )
    }
    // Both buttons clear pendingRestoreUri. Confirm clears it before calling restoreBackup with
    // the captured uri, so the dialog closes even if the restore takes time.
    pendingRestoreUri?.let { uri ->
        MojiAlertDialog(
            onDismissRequest = { pendingRestoreUri = null },
            title = { Text("恢复备份") },
            text = { Text("会先自动备份当前数据，再把选中的备份包覆盖恢复。覆盖后应用会重启。") },
            confirmButton = {
                MojiDialogTextAction(
                    text = "备份并恢复",
                    onClick = { pendingRestoreUri = null; viewModel.restoreBackup(uri) },
                    isPrimary = true
                )
            },
            dismissButton = {
                MojiDialogTextAction(text = "取消", onClick = { pendingRestoreUri = null }, isCancel = true)
            }
        )
    }
    if (showUpdateSettings) {
        UpdateSettingsSheet(
            state = state,
            onDismiss = { showUpdateSettings = false },
            onCheck = { viewModel.checkForUpdates() },
            onDownloadApk = { viewModel.downloadAndInstallUpdate(context) },
            onOpenInstallSettings = {
                runCatching {
                    // runCatching swallows any exception from startActivity, such as a missing
                    // handler, so the button does nothing instead of crashing. The package: URI
                    // targets this app's own entry in the install-sources screen.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${context.packageName}")
                        )
                    )
                }
            },
            onOpenUrl = { url ->
                runCatching {
                    // Any URL string is parsed and handed to ACTION_VIEW; a failed launch is
                    // discarded by runCatching.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        )
    }
    if (showAbout) {
        AboutSheet(
            onDismiss = { showAbout = false },
            onOpenUrl = { url ->
                runCatching {
                    // Uses the same guarded ACTION_VIEW launch as the update sheet's onOpenUrl.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        )
    }
    if (showHelpFeedback) {
        HelpFeedbackSheet(
            onDismiss = { showHelpFeedback = false },
            onMessage = { viewModel.showMessage(it) }
        )
    }

    // The Box fills the screen and anchors its content to the top-start corner.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // statusBarsPadding keeps the first item below the status bar. The 132dp bottom content
        // padding adds scrollable space after the last item.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            contentPadding = PaddingValues(top = 12.dp, bottom = 132.dp),
        ) {
        // The banner is an optional first list item; shouldShowAccountStatusBanner decides from
        // state.account whether it appears at all.
        if (shouldShowAccountStatusBanner(state.account)) {
            item {
                // Tapping anywhere on the card opens the same account sheet as the account flag.
                GlassCard(
                    modifier = Modifier.padding(bottom = 10.dp),
                    shape = MaterialTheme.shapes.medium,
                    variant = GlassVariant.Bar,
                    onClick = { showAccountSettings = true },
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // A 30dp circular glass badge with a 1dp outline, holding a 16dp status
                        // icon chosen by accountStatusIcon.
                        Box(
                            modifier = Modifier
                                .size(30.dp)
                                .clip(CircleShape)
                                .glassSurface(GlassVariant.Secondary, circle = true)
                                .border(
                                    width = 1.dp,
                                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.72f),
                                    shape = CircleShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = accountStatusIcon(state.account),
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.size(16.dp),
                            )
                        }
                        // weight(1f) lets the text column take all width left between the icon and
                        // the chevron, so long descriptions wrap instead of pushing the chevron
                        // off.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Only a signed-in (connected) account counts as positive.
                                UpdateStatusChip(
                                    text = accountStatusTitle(state.account),
                                    positive = state.account.connected,
                                )
                                // Shown whenever the account is not signed in.
                                if (!state.account.connected) {
                                    AccountMiniStatusChip("服务器")
                                }
                            }
                            Text(
                                text = accountStatusDescription(state.account),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Icon(
                            imageVector = Icons.Default.ChevronRight,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        // The rest of the settings list is one lazy item. Its nine arguments are passed
        // positionally, so their order must match SettingsSectionContent's parameter order.
        item {
            SettingsSectionContent(
                state, viewModel, accountFlag, appearanceFlag, webDavFlag,
                importFlag, helpFeedbackFlag, updateFlag, aboutFlag
            )
        }
    }
    }
}

/**
 * Draws one tappable settings row: an icon tile with an optional red dot, a title over a one-line
 * ellipsized subtitle, and either a spinner or a chevron at the end. Each explicit Dp argument
 * overrides the value compact would choose. For example, with compact = true and minHeight = null
 * the row is at least 56dp tall, while minHeight = 64.dp gives 64dp in either mode.
 */
@Composable
fun SettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    loading: Boolean = false,
    compact: Boolean = false,
    minHeight: Dp? = null,
    verticalPadding: Dp? = null,
    itemSpacing: Dp? = null,
    badge: Boolean = false,
    onClick: () -> Unit
) {
    // A transparent Surface makes the whole row clickable without painting a background of its
    // own.
    Surface(
        onClick = onClick,
        color = Color.Transparent
    ) {
        // Only the vertical padding can be overridden. Horizontal padding is always 12dp when
        // compact and 16dp otherwise.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight ?: if (compact) 56.dp else 78.dp)
                .padding(horizontal = if (compact) 12.dp else 16.dp, vertical = verticalPadding ?: if (compact) 6.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp)
        ) {
            // The outer Box lets the badge dot be aligned against the icon tile's bounds.
            Box {
                Surface(
                    modifier = Modifier.size(if (compact) 34.dp else 44.dp),
                    shape = RoundedCornerShape(MojiTokens.radiusMedium),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.34f),
                    contentColor = MaterialTheme.colorScheme.primary,
                    border = BorderStroke(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.9f)
                    )
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(icon, contentDescription = null, modifier = Modifier.size(if (compact) 18.dp else 22.dp))
                    }
                }
                if (badge) {
                    // Small dot at the icon's top-right corner
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 1.dp, y = (-1).dp)
                            .size(9.dp)
                            .background(MaterialTheme.colorScheme.error, CircleShape)
                    )
                }
            }
            // itemSpacing, when given, replaces the 1dp or 2dp gap between title and subtitle.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(itemSpacing ?: if (compact) 1.dp else 2.dp)
            ) {
                Text(title, style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium)
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // While loading, the spinner takes the chevron's place, but the row stays clickable.
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Icon(Icons.Default.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Edits the WebDAV server settings and hosts the cleanup and ignore-quarantine confirmations. URL,
 * username and password are local editable states seeded from state.webDavConfig, and
 * WebDavSettingsContent reads and writes them directly. The two dialog flags are also passed down
 * as MutableStates, so buttons in the content can raise them while this function renders the
 * dialogs.
 */
@Composable
private fun WebDavSettingsSheet(state: MojiUiState, viewModel: MojiViewModel, onDismiss: () -> Unit) {
    // Keyed on state.webDavConfig, so whenever the stored config object changes, unsaved edits are
    // discarded and reseeded from the new values.
    val url = remember(state.webDavConfig) { mutableStateOf(state.webDavConfig.baseUrl) }
    val username = remember(state.webDavConfig) { mutableStateOf(state.webDavConfig.username) }
    val password = remember(state.webDavConfig) { mutableStateOf(state.webDavConfig.password) }
    // Not keyed, so an open confirmation stays open across config changes while the sheet is
    // shown.
    val cleanupConfirmState = remember { mutableStateOf(false) }
    val ignoreQuarantineConfirmState = remember { mutableStateOf(false) }
    var cleanupConfirm by cleanupConfirmState
    var ignoreQuarantineConfirm by ignoreQuarantineConfirmState
    // Built lazily on each call from the current field values. URL and username are trimmed but
    // the password is kept as typed, so "  user " becomes "user" while " pw " keeps its spaces.
    val config = { WebDavConfig(url.value.trim(), username.value.trim(), password.value) }
    // A sync is in progress while it runs or while a step is still reported
    val busy = state.syncRunning || state.syncStep != null

    // Leaving the sheet clears the WebDAV message.
    DisposableEffect(Unit) {
        WebDavMessageDisposable(viewModel)
    }

    // The back action returns to the settings list through onDismiss, which clears the caller's
    // WebDAV flag.
    MojiSecondaryPage(
        title = "WebDAV 同步",
        onDismiss = onDismiss,
        backTitle = "设置"
    ) {
        // imePadding shrinks the column by the keyboard height so focused text fields stay
        // visible.
        Column(
            modifier = Modifier.imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // busy is computed here and passed down; for example, syncRunning false with a
            // non-null syncStep still gives busy = true.
            WebDavSettingsContent(
                state = state,
                urlState = url,
                usernameState = username,
                passwordState = password,
                viewModel = viewModel,
                config = config,
                busy = busy,
                ignoreQuarantineConfirm = ignoreQuarantineConfirmState,
                cleanupConfirm = cleanupConfirmState,
            )
        }
    }

    // Confirm clears the flag before calling cleanupWebDavUnavailableAssets, and cancel or an
    // outside dismiss only clears the flag.
    if (cleanupConfirm) {
        MojiAlertDialog(
            onDismissRequest = { cleanupConfirm = false },
            title = { Text("清理无效资源") },
            text = { Text("只删除云端无任何数据库记录或软删除墓碑引用、且长期无人修改的图片/本地音频文件，不影响已存在词条，也会删除对应远端历史。图片超过 5 天、非图片资源超过 60 天后才会被清理。") },
            confirmButton = {
                MojiDialogTextAction(
                    text = "确认清理",
                    isPrimary = true,
                    onClick = {
                        cleanupConfirm = false
                        viewModel.cleanupWebDavUnavailableAssets()
                    }
                )
            },
            dismissButton = {
                MojiDialogTextAction(
                    text = "取消",
                    onClick = { cleanupConfirm = false },
                    isCancel = true
                )
            }
        )
    }

    // Follows the same pattern as the cleanup dialog: the flag is cleared first, then
    // ignoreWebDavQuarantine runs only on confirm.
    if (ignoreQuarantineConfirm) {
        MojiAlertDialog(
            onDismissRequest = { ignoreQuarantineConfirm = false },
            title = { Text("忽略异常") },
            text = { Text("当前云端数据没有明确保留记录，系统默认不会自动处理。忽略后，会清空本次检测到的待确认异常列表，后续仍可重新检测。") },
            confirmButton = {
                MojiDialogTextAction(
                    text = "确认忽略",
                    isPrimary = true,
                    onClick = {
                        ignoreQuarantineConfirm = false
                        viewModel.ignoreWebDavQuarantine()
                    }
                )
            },
            dismissButton = {
                MojiDialogTextAction(
                    text = "取消",
                    onClick = { ignoreQuarantineConfirm = false },
                    isCancel = true
                )
            }
        )
    }
}

/**
 * Wraps the update controls in a secondary page with a current-version header. All actions come in
 * as callbacks, so this function itself holds no state and starts nothing.
 */
@Composable
private fun UpdateSettingsSheet(
    state: MojiUiState,
    onDismiss: () -> Unit,
    onCheck: () -> Unit,
    onDownloadApk: () -> Unit,
    onOpenInstallSettings: () -> Unit,
    onOpenUrl: (String) -> Unit
) {
    MojiSecondaryPage(
        title = "检查更新",
        onDismiss = onDismiss,
        backTitle = "设置"
    ) {
        MojiSecondarySingleCard {
            // VERSION_NAME comes from the build's generated BuildConfig, so the header shows the
            // installed build's name prefixed with v.
            Text("当前版本 v${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.titleMedium)
            // Receives every callback unchanged, and its state argument decides what it shows.
            UpdateSettingsSheetContent(
                state = state,
                onOpenInstallSettings = onOpenInstallSettings,
                onCheck = onCheck,
                onDownloadApk = onDownloadApk,
                onOpenUrl = onOpenUrl
            )
        }
    }
}
