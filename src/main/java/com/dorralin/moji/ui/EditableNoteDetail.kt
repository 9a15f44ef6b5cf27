/*
 * Shows one note in a WebView editor that switches between reading and editing, holding the title
 * and HTML body in states remembered per item id, so they start over from the item whenever a
 * different note is shown. Each edit marks the draft dirty and bumps a dirty version. A 900 ms
 * pause, the done button and leaving the editor all call flushDraft, which pulls the current HTML
 * out of the WebView and then saves in a loop until the saved version catches up with the dirty
 * version. Leaving a note that was created with the default title and never filled in discards it
 * instead of saving. saveDetachedDraft starts a save without waiting for it while writing is still
 * allowed, and the last helpers move text between the clipboard and the editor.
 */
package com.dorralin.moji.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.AnnotationRecord
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.ui.components.DocumentTitleDialog
import com.dorralin.moji.ui.components.DocumentTitleEditorDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.jsoup.Jsoup
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.roundToInt

/**
 * Composable for one note. isFocused decides whether the back press is handled here, and
 * fullDocMode picks a 54 dp or 60 dp top bar, which also moves where the web content starts.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EditableNoteDetail(
    item: ContentItem,
    viewModel: MojiViewModel,
    isFocused: Boolean,
    fullDocMode: Boolean
) {
    // The reader font file is looked up again only when the imported font id changes; with no id
    // it stays null.
    val uiState by viewModel.state.collectAsState()
    val noteFontFile = remember(uiState.readerImportedFontId) {
        uiState.readerImportedFontId?.let { viewModel.repository.readerFontFile(it) }
    }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Writing needs both a note outside the recycle bin and an account with write access. Without
    // it, no edit button appears, the read-only banner shows and picked images are ignored.
    val writeAccess = item.deletedAt == null && uiState.account.writeAccess
    // These states are keyed on item.id, so showing another note builds fresh title, body and
    // version states from that item.
    val titleState = remember(item.id) { mutableStateOf(item.title) }
    var title by titleState
    val bodyState = remember(item.id) { mutableStateOf(item.contentHtml) }
    var body by bodyState
    val dirtyState = remember(item.id) { mutableStateOf(false) }
    // dirtyVersion counts edits and savedVersion is the last version a finished save covered; the
    // draft still needs saving while dirtyVersion is greater. Example: three edits take
    // dirtyVersion from 0 to 3, and a save that starts and ends at 3 sets savedVersion to 3.
    val dirtyVersionState = remember(item.id) { mutableLongStateOf(0L) }
    var dirtyVersion by dirtyVersionState
    val savedVersionState = remember(item.id) { mutableLongStateOf(0L) }
    val savedVersion by savedVersionState
    // Keeps the over-size toast to one showing until the body drops back under the limit.
    val bodyLimitWarningShownState = remember(item.id) { mutableStateOf(false) }
    // Worked out once from the item as first shown: a NOTE with the default title and no user
    // content. It makes editing start on and lets leaving the editor discard the note.
    val isDefaultBlank = remember(item.id) {
        item.kind == ContentKind.NOTE && item.title == "新建笔记" && noteHtmlHasNoUserContent(item.contentHtml)
    }
    // Kept current across recompositions, so savers built once still see write access being lost
    // later.
    val latestEditableState = rememberUpdatedState(writeAccess)
    val editorController = remember(item.id) { NoteEditorController() }

    // Binds every state this screen owns, so callers just write flushDraft(); false means a save
    // failed and the draft is still dirty.
    suspend fun flushDraft(): Boolean = flushDraft(
        titleState, bodyState, viewModel, item, context, dirtyState, editorController,
        dirtyVersionState, savedVersionState, bodyLimitWarningShownState,
    )

    val leaveEditor = NoteLeaveEditorAction(
        scope, dirtyState, keyboard, focusManager, viewModel, item, isDefaultBlank, titleState,
        bodyState, editorController, dirtyVersionState, savedVersionState, context,
        bodyLimitWarningShownState, writeAccess,
    )

    // The back press is taken over only while this detail is focused.
    BackHandler(isFocused, leaveEditor)

    // The stop handler gets the updated write-access state rather than the value captured in this
    // composition.
    LifecycleEventEffect(
        Lifecycle.Event.ON_STOP,
        onEvent = NoteDraftSaveOnStop(dirtyState, latestEditableState, viewModel, item, titleState, bodyState),
    )

    // Keyed on item.id, so the dispose side runs when the note changes as well as when the screen
    // leaves composition.
    DisposableEffect(
        item.id,
        effect = NoteDraftSaveEffect(dirtyState, latestEditableState, viewModel, item, titleState, bodyState),
    )

    // JSON text sent by the WebView about the current selection, or null when there is none.
    var editorSelection by remember(item.id) { mutableStateOf<String?>(null) }
    val selectedNoteTextState = remember(item.id) { mutableStateOf("") }
    var selectedNoteText by selectedNoteTextState
    // Each pending flag records a picker asked for while the keyboard may still be up; the
    // matching show flag is set only after the keyboard is gone.
    var showMetadata by remember(item.id) { mutableStateOf(false) }
    var showClipPicker by remember(item.id) { mutableStateOf(false) }
    var showQuickNotePicker by remember(item.id) { mutableStateOf(false) }
    var pendingClipPicker by remember(item.id) { mutableStateOf(false) }
    var pendingQuickNotePicker by remember(item.id) { mutableStateOf(false) }
    val imeVisible = WindowInsets.isImeVisible
    var pendingDeleteAnnotation by remember(item.id) { mutableStateOf<AnnotationRecord?>(null) }
    var imagePreviewRequest by remember(item.id) { mutableStateOf<ImagePreviewRequest?>(null) }
    val showNoteSearchState = remember(item.id) { mutableStateOf(false) }
    var showNoteSearch by showNoteSearchState
    val noteSearchTextState = remember(item.id) { mutableStateOf("") }
    var noteSearchText by noteSearchTextState
    val noteSearchMatchesState = remember(item.id) { mutableIntStateOf(0) }
    var noteSearchMatches by noteSearchMatchesState
    val noteSearchIndexState = remember(item.id) { mutableIntStateOf(0) }
    var noteSearchIndex by noteSearchIndexState
    val showDocumentTitleState = remember(item.id) { mutableStateOf(false) }
    var showDocumentTitle by showDocumentTitleState
    val documentTitleTextState = remember(item.id) { mutableStateOf("") }
    var documentTitleText by documentTitleTextState
    // Editing starts on only for a blank new note that may be written. isEditing also needs the
    // current writeAccess, so losing access leaves edit mode even while the editing flag is still
    // true.
    var editing by remember(item.id) { mutableStateOf(writeAccess && isDefaultBlank) }
    val isEditing = writeAccess && editing

    // Edit mode ends only after a successful flush; on failure flushDraft has already shown a
    // toast, and the editor stays open with its selection.
    fun finishEditing() {
        scope.launch {
            if (flushDraft()) {
                editorSelection = null
                keyboard?.hide()
                focusManager.clearFocus()
                editing = false
            }
        }
    }

    // selectedNoteText is only set when a non-blank quote arrives, so this effect is what clears
    // it, either when the selection goes away or when its JSON says there is no text selection.
    // JSON that cannot be parsed counts as no text selection.
    LaunchedEffect(editorSelection) {
        val selection = editorSelection
        if (selection != null) {
            val hasTextSelection = runCatching {
                JSONObject(selection).optBoolean("hasTextSelection")
            }.getOrDefault(false)
            if (!hasTextSelection) {
                selectedNoteText = ""
            }
        } else {
            selectedNoteText = ""
        }
    }

    // Entering edit mode closes the metadata sheet and the search and clears find highlights.
    // Leaving it hides the keyboard and drops focus.
    LaunchedEffect(isEditing) {
        if (isEditing) {
            showMetadata = false
            showNoteSearch = false
            noteSearchText = ""
            noteSearchMatches = 0
            noteSearchIndex = 0
            editorController.clearFind()
        } else {
            keyboard?.hide()
            focusManager.clearFocus()
        }
    }

    // System content picker for any image type; the chosen uri goes to the note image insert
    // action.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
        NoteImageInsertAction(
            writeAccess, context, scope, viewModel, editorController, titleState, bodyState, item,
            dirtyState, dirtyVersionState, savedVersionState, bodyLimitWarningShownState,
        ),
    )

    // Runs again whenever keyboard visibility or either pending flag changes, and does nothing
    // while the keyboard is visible. If both flags are pending, both sheets open.
    LaunchedEffect(imeVisible, pendingClipPicker, pendingQuickNotePicker) {
        if (imeVisible || (!pendingClipPicker && !pendingQuickNotePicker)) {
            return@LaunchedEffect
        }
        // 等输入法完全收起后再打开底部面板
        delay(80)
        if (pendingClipPicker) {
            pendingClipPicker = false
            showClipPicker = true
        }
        if (pendingQuickNotePicker) {
            pendingQuickNotePicker = false
            showQuickNotePicker = true
        }
    }

    // 编辑中停顿 900ms 后自动保存
    LaunchedEffect(dirtyVersion, writeAccess, isEditing) {
        // A new dirtyVersion restarts this effect and cancels the delay still waiting, so a save
        // runs only after 900 ms with no edits. The effect stops early when not editing, when
        // nothing is dirty, or when that version is already saved.
        if (!isEditing || !dirtyState.value || dirtyVersion <= savedVersion) {
            return@LaunchedEffect
        }
        delay(900)
        flushDraft()
    }

    // The metadata sheet is only opened from read mode, through onRequestMetadata, and entering
    // edit mode closes it.
    if (showMetadata) {
        ContentMetadataSheet(
            item,
            viewModel,
            { showMetadata = false },
            onToggleStar = { viewModel.toggleContentStar(item) }
        )
    }

    // Picking a clip closes the sheet and has the editor insert a reference built from its
    // attributes.
    if (showClipPicker) {
        ClipReferencePickerSheet(viewModel, { showClipPicker = false }) { attrs ->
            showClipPicker = false
            editorController.insertClipReference(attrs)
        }
    }

    // Only the chosen quick note's content text is inserted into the editor.
    if (showQuickNotePicker) {
        QuickNotePickerSheet(viewModel, { showQuickNotePicker = false }) { note ->
            showQuickNotePicker = false
            editorController.insertQuickNote(note.content)
        }
    }

    // The inset is the status bar height plus the top bar, the banner and 12 dp, rounded to whole
    // dp. Example: a 24 dp status bar with a 60 dp bar gives 96, and read-only mode adds 39 for
    // 135. It lets the web content start below the top bar and banner drawn over it.
    val background = MaterialTheme.colorScheme.background
    val topBarHeight = if (fullDocMode) 54.dp else 60.dp
    val readOnlyBannerHeight = if (writeAccess) 0.dp else 39.dp
    val noteTopContentInset = (
        WindowInsets.statusBars.asPaddingValues().calculateTopPadding() +
            topBarHeight + readOnlyBannerHeight + 12.dp
        ).value.roundToInt()

    // imePadding lifts the editor and format toolbar above the keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .imePadding()
    ) {
        // Drawn over the editor at zIndex 2. NoteDetailTopBar returns composable content that is
        // invoked here, with back wired to leaveEditor and done wired to finishEditing.
        MojiGlassTopBar(
            Modifier
                .align(Alignment.TopCenter)
                .zIndex(2f),
            background
        ) {
            NoteDetailTopBar(
                topBarHeight, true, editorController, titleState, documentTitleTextState,
                showDocumentTitleState, isEditing, showNoteSearchState, noteSearchTextState,
                noteSearchIndexState, noteSearchMatchesState, { leaveEditor() }, { finishEditing() },
            ).invoke()
        }

        // The banner sits under the top bar at zIndex 1. Its 39 dp height is matched by
        // readOnlyBannerHeight, and its text depends on whether the note is in the recycle bin or
        // the account cannot write.
        if (!writeAccess) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = topBarHeight)
                    .zIndex(1f)
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.9f)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Default.Info,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = if (item.deletedAt != null) {
                                "此笔记位于回收站，仅支持查看与恢复。"
                            } else {
                                "试用已结束或账户未激活，当前为只读模式。"
                            },
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 8.dp, end = 8.dp)
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                shape = RoundedCornerShape(MojiTokens.radiusLarge),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 0.dp,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.66f))
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    ) {
                        // onFindResult turns a zero-based match index into a one-based position
                        // clamped to the count. Example: index 2 of 3 shows 3, and 0 matches shows
                        // 0.
                        NoteEditorWebView(
                            body,
                            isEditing,
                            uiState.themePalette,
                            resolvedDarkTheme(uiState.themeMode),
                            uiState.readerFontSize,
                            uiState.readerLineHeight,
                            uiState.readerParagraphSpacing,
                            uiState.readerWidth,
                            uiState.readerFontFamily,
                            noteFontFile,
                            noteTopContentInset,
                            editorController,
                            NoteAssetReader(viewModel.repository),
                            Modifier.fillMaxSize(),
                            onFindResult = { index, count ->
                                noteSearchMatches = count
                                noteSearchIndex = if (count > 0) (index + 1).coerceIn(1, count) else 0
                            },
                            onBodyChange = { html ->
                                body = html
                                if (isEditing) {
                                    // Only changes made in edit mode mark the draft dirty. In read
                                    // mode the body text follows the WebView without starting an
                                    // autosave.
                                    dirtyState.value = true
                                    dirtyVersion += 1
                                }
                            },
                            onSelectionChange = { editorSelection = it },
                            onSelectedText = { quote, _ ->
                                if (quote.isNotBlank()) {
                                    selectedNoteText = quote
                                }
                            },
                            onOpenClipReference = NoteClipReferenceOpenAction(viewModel),
                            onOpenLink = { url ->
                                runCatching {
                                    // runCatching keeps a link that no app can open from crashing
                                    // the screen; the failure is dropped without notice.
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                }
                            },
                            onImageClick = { items, index ->
                                if (!isEditing) {
                                    // Images open in the preview only in read mode, so taps while
                                    // editing stay with the editor.
                                    imagePreviewRequest = ImagePreviewRequest(items, index)
                                }
                            },
                            onRequestMetadata = {
                                if (!isEditing) {
                                    showMetadata = true
                                }
                            }
                        )
                        // The floating selection toolbar exists only in edit mode and follows the
                        // selection JSON.
                        if (isEditing) {
                            NoteSelectionFloatingToolbar(editorController, editorSelection, true)
                        }
                    }
                    if (isEditing) {
                        // The clip and quick note buttons close the keyboard both inside the
                        // WebView and in Compose, force focus away, and set a pending flag. The
                        // keyboard effect above then opens the sheet.
                        NoteFormatToolbarV2(
                            editorController,
                            true,
                            selectionJson = editorSelection,
                            selectedText = selectedNoteText,
                            onCopy = NoteSelectionCopyAction(context, selectedNoteTextState),
                            onPaste = NotePasteAction(context, editorController),
                            onInsertImage = { imagePicker.launch("image/*") },
                            onInsertClip = {
                                editorController.dismissEditorKeyboard()
                                keyboard?.hide()
                                focusManager.clearFocus(true)
                                pendingClipPicker = true
                            },
                            onInsertQuickNote = {
                                editorController.dismissEditorKeyboard()
                                keyboard?.hide()
                                focusManager.clearFocus(true)
                                pendingQuickNotePicker = true
                            }
                        )
                    }
                }
            }

            // Shown only when reading a note that may be written. Tapping it only sets the editing
            // flag; nothing is saved or loaded.
            if (!isEditing && writeAccess) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 24.dp, bottom = 42.dp)
                        .size(52.dp)
                        .shadow(6.dp, CircleShape)
                        .clip(CircleShape)
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.985f),
                                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.95f)
                                )
                            ),
                            CircleShape
                        )
                        .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.22f), CircleShape)
                        .clickable(onClickLabel = "编辑笔记") { editing = true },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Outlined.Edit,
                        contentDescription = "编辑笔记",
                        modifier = Modifier.size(22.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }

    // In edit mode the title is trimmed and cut to 1000 characters. An empty or unchanged result
    // is ignored, and a change marks the draft dirty and bumps the version so the autosave picks
    // it up. Example: "  Plan  " becomes "Plan".
    if (showDocumentTitle) {
        if (isEditing) {
            DocumentTitleEditorDialog(
                documentTitleText,
                { documentTitleText = it },
                { showDocumentTitle = false },
                {
                    val newTitle = documentTitleText.trim().take(1000)
                    if (newTitle.isNotEmpty() && newTitle != title) {
                        title = newTitle
                        dirtyState.value = true
                        dirtyVersion += 1
                    }
                    showDocumentTitle = false
                },
                1000
            )
        } else {
            // Outside edit mode the dialog only shows the current title.
            DocumentTitleDialog(title) { showDocumentTitle = false }
        }
    }

    // The preview stays open until it clears the request.
    imagePreviewRequest?.let { request ->
        ImagePreviewDialog(request, viewModel.repository) { imagePreviewRequest = null }
    }
}

// 从 WebView 读取当前正文；与草稿不同时记为未保存，并保证编辑版本领先于已保存版本。
private suspend fun syncEditorBody(
    editorController: NoteEditorController,
    bodyState: MutableState<String>,
    dirtyState: MutableState<Boolean>,
    dirtyVersionState: MutableLongState,
    savedVersionState: MutableLongState,
): String? {
    var dirtyVersion by dirtyVersionState
    val savedVersion by savedVersionState
    // A null result from the WebView leaves the body and versions as they were.
    val bodyAtStart = readEditorHtml(editorController)
    if (bodyAtStart != null && bodyAtStart != bodyState.value) {
        bodyState.value = bodyAtStart
        dirtyState.value = true
        // Puts the dirty version ahead of the saved one so flushDraft's loop saves the pulled
        // body. Example: saved 5 and dirty 5 becomes dirty 6.
        if (dirtyVersion <= savedVersion) {
            dirtyVersion = savedVersion + 1
        }
    }
    return bodyAtStart
}

/**
 * 保存前先从 WebView DOM 读取一次内容，然后保存到已保存版本追上编辑版本为止。
 */
internal suspend fun flushDraft(
    titleState: MutableState<String>,
    bodyState: MutableState<String>,
    viewModel: MojiViewModel,
    item: ContentItem,
    context: Context,
    dirtyState: MutableState<Boolean>,
    editorController: NoteEditorController,
    dirtyVersionState: MutableLongState,
    savedVersionState: MutableLongState,
    bodyLimitWarningShownState: MutableState<Boolean>,
): Boolean {
    val dirtyVersion by dirtyVersionState
    var savedVersion by savedVersionState
    var bodyLimitWarningShown by bodyLimitWarningShownState
    suspend fun syncEditorBody() =
        syncEditorBody(editorController, bodyState, dirtyState, dirtyVersionState, savedVersionState)

    // This first pull makes WebView content that has not yet come through onBodyChange count as
    // dirty, even when no edit had been recorded.
    syncEditorBody()
    while (dirtyVersion > savedVersion) {
        // The version is captured before the save suspends. onBodyChange edits made during the
        // save raise dirtyVersion past it, so savedVersion is not moved and the loop saves again.
        // Example: a save of 4 during which an edit makes 5 leaves savedVersion below 5, and the
        // next pass saves 5.
        val versionAtStart = dirtyVersion
        syncEditorBody()
        val bodyAtStart = bodyState.value
        // Title and body are read when the save starts; a failure shows its message, or a
        // fallback, and returns false with the draft still dirty.
        val result = viewModel.saveNoteNow(item, titleState.value, bodyAtStart)
        if (result.isFailure) {
            Toast.makeText(
                context,
                result.exceptionOrNull()?.message ?: "笔记保存失败",
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        // Size is counted in UTF-8 bytes of the body just saved. Above 10 MiB the toast warns that
        // the note will not sync, once; dropping back under re-arms it, so a later crossing warns
        // again.
        val outboxBytes = bodyAtStart.toByteArray(Charsets.UTF_8).size
        if (outboxBytes > SYNC_BODY_SOFT_LIMIT_BYTES) {
            if (!bodyLimitWarningShown) {
                Toast.makeText(
                    context,
                    "笔记正文已超过 10 MiB，仍保存到本机，但不会同步；请压缩图片或拆分笔记",
                    Toast.LENGTH_LONG
                ).show()
                bodyLimitWarningShown = true
            }
        } else {
            bodyLimitWarningShown = false
        }
        if (dirtyVersion == versionAtStart) {
            savedVersion = versionAtStart
            dirtyState.value = false
        }
    }
    // Also true when nothing was dirty and no save ran.
    return true
}

// 新建后未输入任何内容的笔记在离开时直接丢弃。
private suspend fun shouldDiscardBlankDraft(
    editorController: NoteEditorController,
    titleState: MutableState<String>,
    bodyState: MutableState<String>,
    dirtyState: MutableState<Boolean>,
    dirtyVersionState: MutableLongState,
    savedVersionState: MutableLongState,
    isDefaultBlank: Boolean,
): Boolean {
    // The pull runs before the blank check, so for a note that is kept the body state already
    // holds the WebView content before the caller flushes.
    syncEditorBody(editorController, bodyState, dirtyState, dirtyVersionState, savedVersionState)
    // Only a note that started as a default blank can be discarded. The title may be empty or
    // still the default, and the body must hold no user content.
    if (!isDefaultBlank) return false
    val trimmedTitle = titleState.value.trim()
    return (trimmedTitle.isBlank() || trimmedTitle == "新建笔记") &&
        noteHtmlHasNoUserContent(bodyState.value)
}

/** Leaves the editor: a blank new note is discarded, any other that may be written is saved before going back. */
@Suppress("UNCHECKED_CAST")
internal fun onNoteKeyboardAction(
    scope: CoroutineScope,
    dirty: MutableState<*>,
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    viewModel: MojiViewModel,
    item: ContentItem,
    isDefaultBlank: Boolean,
    title: MutableState<*>,
    body: MutableState<*>,
    editorController: NoteEditorController,
    dirtyVersionState: MutableLongState,
    savedVersionState: MutableLongState,
    context: Context,
    bodyLimitWarningShown: MutableState<*>,
    writeAccess: Boolean,
) {
    // These casts are unchecked, so a state holding another type fails only when its value is
    // used.
    val dirtyState = dirty as MutableState<Boolean>
    val titleState = title as MutableState<String>
    val bodyState = body as MutableState<String>
    val dirtyVersion by dirtyVersionState
    var savedVersion by savedVersionState
    scope.launch {
        if (shouldDiscardBlankDraft(
                editorController, titleState, bodyState, dirtyState, dirtyVersionState,
                savedVersionState, isDefaultBlank,
            )
        ) {
            // Clearing dirty and setting savedVersion to dirtyVersion keeps the autosave and the
            // dirty-checking savers from writing the discarded note.
            dirtyState.value = false
            savedVersion = dirtyVersion
            keyboard?.hide()
            focusManager.clearFocus()
            viewModel.discardBlankNewNote(item)
            return@launch
        }
        // Stays on this screen when a save fails, so unsaved edits are not left behind. A note that
        // may not be written (read-only account, recycle bin) is left unsaved, as ON_STOP leaves it.
        if (!writeAccess || flushDraft(
                titleState, bodyState, viewModel, item, context, dirtyState, editorController,
                dirtyVersionState, savedVersionState, bodyLimitWarningShown as MutableState<Boolean>,
            )
        ) {
            // With no write access flushDraft is skipped entirely, and the screen goes back
            // without saving.
            viewModel.navigateBackFromContent()
        }
    }
}

/** Inserts the image picked for the note, when one was picked and the note may be written. */
@Suppress("UNCHECKED_CAST")
internal fun onNoteUriResult(
    writeAccess: Boolean,
    context: Context,
    scope: CoroutineScope,
    viewModel: MojiViewModel,
    editorController: NoteEditorController,
    titleState: MutableState<*>,
    bodyState: MutableState<*>,
    item: ContentItem,
    dirtyState: MutableState<*>,
    dirtyVersionState: MutableLongState,
    savedVersionState: MutableLongState,
    bodyLimitWarningShownState: MutableState<*>,
    uri: Uri?,
) {
    // A cancelled pick gives a null uri, and a note that may not be written ignores the result.
    if (uri != null && writeAccess) {
        // 内容提供方未给出类型时按文件扩展名推断，默认按 JPEG 处理。
        val mimeType = context.contentResolver.getType(uri)
            ?: when (uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)) {
                "gif" -> "image/gif"
                "png" -> "image/png"
                "avif" -> "image/avif"
                "webp" -> "image/webp"
                else -> "image/jpeg"
            }
        // The type is resolved before the coroutine starts, and the insert runs with the same
        // states flushDraft uses, so it takes part in the same versioning.
        scope.launch {
            insertPickedImage(
                context, viewModel, uri, editorController, mimeType, scope,
                titleState as MutableState<String>, bodyState as MutableState<String>, item,
                dirtyState as MutableState<Boolean>, dirtyVersionState, savedVersionState,
                bodyLimitWarningShownState as MutableState<Boolean>,
            )
        }
    }
}

/** The ON_STOP save: unsaved edits are saved without waiting while the note may be written. */
@Suppress("UNCHECKED_CAST")
internal fun noteItemAction(
    dirty: MutableState<*>,
    canEdit: State<*>,
    viewModel: MojiViewModel,
    item: ContentItem,
    title: MutableState<*>,
    body: MutableState<*>,
) {
    val dirtyState = dirty as MutableState<Boolean>
    val latestEditableState = canEdit as State<Boolean>
    val latestEditable by latestEditableState
    // Reads write access through the updated state, so the value current at stop time decides.
    if (latestEditable && dirtyState.value) {
        saveDetachedDraft(
            dirtyState, viewModel, item, title as MutableState<String>, body as MutableState<String>,
            latestEditableState,
        )
    }
}

/** The editor's dispose effect: what is unsaved when it leaves composition is saved then. */
@Suppress("UNCHECKED_CAST")
internal fun noteItemEffect(
    dirty: MutableState<*>,
    canEdit: State<*>,
    viewModel: MojiViewModel,
    item: ContentItem,
    title: MutableState<*>,
    body: MutableState<*>,
    scope: DisposableEffectScope,
): DisposableEffectResult = DraftSaveOnDispose(
    dirty as MutableState<Boolean>, canEdit as State<Boolean>, viewModel, item,
    title as MutableState<String>, body as MutableState<String>,
)

/** Saves unsaved edits without waiting, while editing is still allowed. */
internal fun saveDetachedDraft(
    dirtyState: MutableState<Boolean>,
    viewModel: MojiViewModel,
    item: ContentItem,
    titleState: MutableState<String>,
    bodyState: MutableState<String>,
    canEditState: State<Boolean>,
) {
    // Checked again here because it is called directly as well as through noteItemAction.
    if (canEditState.value && dirtyState.value) {
        // Title and body are read at the time of the call; the save is started without waiting or
        // reporting a result.
        viewModel.saveNoteDetached(item, titleState.value, bodyState.value)
    }
}

/**
 * 10 × 1024 × 1024 = 10,485,760 bytes.
 */
private const val SYNC_BODY_SOFT_LIMIT_BYTES = 10 * 1024 * 1024

/**
 * A body counts as empty when its visible text is blank and it has no image, clip reference aside,
 * table or rule. Example: "<p> </p><p><br></p>" is empty, and a paragraph holding only an img is
 * not.
 */
private fun noteHtmlHasNoUserContent(html: String): Boolean {
    val body = Jsoup.parseBodyFragment(html)
    return body.text().isBlank() &&
        body.select("img, aside.clip-reference, table, hr").isEmpty()
}

/**
 * Turns the controller's callback into a suspending call. The isActive check keeps a late callback
 * from resuming a coroutine that was already cancelled.
 */
private suspend fun readEditorHtml(controller: NoteEditorController): String? =
    suspendCancellableCoroutine { continuation ->
        controller.getHtml { html ->
            if (continuation.isActive) continuation.resume(html)
        }
    }

/**
 * Only the first clipboard item is used, coerced to text. A missing, empty or blank clip shows a
 * toast and inserts nothing; the insert result is reported by a toast from the callback.
 */
internal fun pasteIntoNote(context: Context, controller: NoteEditorController) {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    val clipboardText = clipboard
        ?.primaryClip
        ?.takeIf { it.itemCount > 0 }
        ?.getItemAt(0)
        ?.coerceToText(context)
        ?.toString() ?: ""
    if (clipboardText.isBlank()) {
        Toast.makeText(context, "剪贴板里没有文本", Toast.LENGTH_SHORT).show()
        return
    }
    controller.insertPlainText(clipboardText) { inserted ->
        Toast.makeText(
            context,
            if (inserted) "已粘贴" else "粘贴失败，请重试",
            Toast.LENGTH_SHORT
        ).show()
    }
}

/**
 * Blank text is ignored without a toast. Otherwise the text goes to the clipboard as plain text
 * under a fixed label, and a confirmation toast shows.
 */
internal fun copySelectedNoteText(context: Context, text: String) {
    if (text.isBlank()) return
    context.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText("墨记正文", text))
    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
}
