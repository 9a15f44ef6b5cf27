package com.dorralin.moji.ui

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.readerBaseUrl
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The item's information drawer, sliding in from the right over the reader (or the note editor):
 * title and memo (clips), category, tags and star, the export formats, re-clip and the source
 * link. A tap on the scrim or a drag to the right closes it.
 */
@Composable
fun ContentMetadataSheet(
    item: ContentItem,
    viewModel: MojiViewModel,
    onDismiss: () -> Unit,
    onReclip: (() -> Unit)? = null,
    onOpenUrl: (() -> Unit)? = null,
    onToggleStar: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uiState by viewModel.state.collectAsState()
    val editable = item.deletedAt == null && uiState.account.writeAccess
    val title = remember(item.id) { mutableStateOf(item.title) }
    val memo = remember(item.id) { mutableStateOf(item.memo.orEmpty()) }
    val category = remember(item.id) { mutableStateOf(item.category.orEmpty()) }
    val tags = remember(item.id) { mutableStateOf(item.tags) }
    val tagInput = remember(item.id) { mutableStateOf("") }
    val starred = remember(item.id) { mutableStateOf(item.starred) }
    val draggingPanel = remember { mutableStateOf(false) }
    val panelDragOffsetPx = remember { mutableFloatStateOf(0f) }
    val panelClosing = remember { mutableStateOf(false) }
    val printWebView = remember { mutableStateOf<WebView?>(null) }
    val printing = remember { mutableStateOf(false) }
    val pendingExport = remember { mutableStateOf<String?>(null) }
    val density = LocalDensity.current
    val panelWidth = (LocalConfiguration.current.screenWidthDp * 0.88f).dp.coerceAtMost(420.dp)
    val panelWidthPx = with(density) { panelWidth.toPx() }

    DisposableEffect(Unit) { ContentMetadataSheetOnDispose(printWebView) }
    LaunchedEffect(panelClosing.value) {
        if (panelClosing.value) onDismiss()
    }
    // The star follows the item, which the view model replaces after each toggle.
    LaunchedEffect(item.starred) { starred.value = item.starred }

    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri: Uri? ->
        val format = pendingExport.value
        pendingExport.value = null
        if (uri != null && format != null) {
            when (format) {
                "markdown" -> viewModel.exportContent(item, true, uri)
                "html" -> viewModel.exportContent(item, false, uri)
                else -> viewModel.exportBinary(item, format, uri)
            }
        }
    }
    val baseName = item.title.ifBlank { "moji" }.replace(Regex("""[\\/:*?"<>|]"""), "_")
    fun export(format: String, extension: String) {
        pendingExport.value = format
        exportLauncher.launch("$baseName.$extension")
    }

    Dialog(onDismissRequest = { closeDrawer(panelClosing, panelDragOffsetPx) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.28f))
                    .pointerInput(Unit) { contentMetadataSheetTapGestures(panelClosing, panelDragOffsetPx) }
            )
            Surface(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(panelWidth)
                    .fillMaxHeight()
                    .offset { IntOffset(panelDragOffsetPx.floatValue.roundToInt(), 0) }
                    .pointerInput(panelWidthPx) {
                        contentMetadataSheetDragGestures(draggingPanel, panelDragOffsetPx, panelWidthPx, panelClosing)
                    }
                    .testTag("content-metadata-sheet"),
                shape = RoundedCornerShape(topStart = MojiTokens.radiusPanel, bottomStart = MojiTokens.radiusPanel),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 12.dp,
            ) {
                Column(
                    Modifier
                        .statusBarsPadding()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("内容信息", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        IconButton(onClick = onToggleStar, enabled = editable) {
                            Icon(
                                if (starred.value) Icons.Default.Star else Icons.Default.StarBorder,
                                contentDescription = if (starred.value) "取消星标" else "星标",
                            )
                        }
                        IconButton(onClick = { closeDrawer(panelClosing, panelDragOffsetPx) }) {
                            Icon(Icons.Default.Close, contentDescription = "关闭")
                        }
                    }
                    if (item.kind == ContentKind.CLIP) {
                        MojiSecondaryFieldLabel("标题")
                        MojiSecondaryInputField(title.value, { title.value = it }, Modifier.testTag("metadata-title"), editable, singleLine = true)
                        MojiSecondaryFieldLabel("备注")
                        MojiSecondaryInputField(memo.value, { memo.value = it }, Modifier.testTag("metadata-memo"), editable, placeholder = "写点备注")
                    }
                    MojiSecondaryFieldLabel("分类")
                    MojiSecondaryInputField(category.value, { category.value = it }, Modifier.testTag("metadata-category"), editable, singleLine = true, placeholder = "未分类")
                    MojiSecondaryFieldLabel("标签")
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        val removeTag = ContentTagListChangeAction(tags, category, editable, item, viewModel, starred, tagInput, title)
                        tags.value.forEach { tag ->
                            InputChip(
                                selected = false,
                                onClick = { if (editable) removeTag(tags.value - tag) },
                                label = { Text("#$tag", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            )
                        }
                    }
                    MojiSecondaryInputField(
                        tagInput.value,
                        ContentTagInputAction(tags.value, tagInput, editable, item, viewModel, tags, category, starred)::invoke,
                        Modifier.testTag("metadata-tag-input"),
                        editable,
                        singleLine = true,
                        placeholder = "输入标签，空格确认",
                    )
                    MojiSecondaryPrimaryButton(
                        "保存",
                        ContentMetadataSaveAction(viewModel, item, tags.value, title, memo, category, starred, panelClosing)::invoke,
                        enabled = editable,
                    )
                    MojiSecondaryFieldLabel("导出")
                    ExportOptionsContent(
                        onMarkdown = { export("markdown", "md") },
                        onMarkdownBundle = { export("markdown_bundle", "zip") },
                        onHtml = { export("html", "html") },
                        onDocx = { export("docx", "docx") },
                        onEpub = { export("epub", "epub") },
                        onPdf = ContentPdfAction(printWebView, scope, viewModel, item, context, printing)::invoke,
                    )
                    if (onReclip != null) {
                        ExportOptionRow(Icons.Default.Refresh, "重新剪藏", "重新抓取原网页，更新正文", onReclip)
                    }
                    if (onOpenUrl != null) {
                        ExportOptionRow(Icons.AutoMirrored.Filled.OpenInNew, "打开原网页", item.url.orEmpty(), onOpenUrl)
                    }
                }
            }
        }
    }
}

/** One tappable row: icon, title and a one-line description. */
@Composable
internal fun ExportOptionRow(icon: ImageVector, title: String, description: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        }
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (description.isNotBlank()) {
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** After a drag, a panel pushed past a third of its width closes; otherwise it springs back. */
internal fun settleDrawerAfterDrag(
    panelWidthPx: Float,
    panelDragOffsetPx: MutableFloatState,
    draggingPanel: MutableState<Boolean>,
    panelClosing: MutableState<Boolean>,
) {
    draggingPanel.value = false
    if (panelDragOffsetPx.floatValue > panelWidthPx / 3f) {
        closeDrawer(panelClosing, panelDragOffsetPx)
    } else {
        panelDragOffsetPx.floatValue = 0f
    }
}

internal fun closeDrawer(panelClosing: MutableState<Boolean>, panelDragOffsetPx: MutableFloatState) {
    panelClosing.value = true
    panelDragOffsetPx.floatValue = 0f
}

/** PDF export: renders the printable HTML in an off-screen WebView and opens the print panel. */
@Suppress("UNCHECKED_CAST")
internal fun launchContentAction(
    printWebViewState: MutableState<*>,
    scope: CoroutineScope,
    viewModel: MojiViewModel,
    item: ContentItem,
    context: Context,
    busyState: MutableState<*>,
) {
    val printWebView = printWebViewState as MutableState<WebView?>
    val busy = busyState as MutableState<Boolean>
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            val html = viewModel.printableHtml(item)
            printWebView.value?.destroy()
            val webView = WebView(context)
            webView.webViewClient = ContentMetadataSheetOpenPrintDialogWebViewClient(context, webView, item)
            printWebView.value = webView
            webView.loadDataWithBaseURL(readerBaseUrl(item.url), html, "text/html", "utf-8", null)
        } finally {
            busy.value = false
        }
    }
}

/**
 * Typing in the tag field: a trailing space or comma commits the typed tag (once, trimmed, without
 * a leading '#') into the tag list; anything else just updates the field.
 */
@Suppress("UNCHECKED_CAST")
internal fun onMetadataTextInput(
    currentTags: List<*>,
    inputState: MutableState<*>,
    editable: Boolean,
    item: ContentItem,
    viewModel: MojiViewModel,
    tagsState: MutableState<*>,
    categoryState: MutableState<*>,
    starredState: MutableState<*>,
    text: String,
) {
    val input = inputState as MutableState<String>
    if (text.endsWith(" ") || text.endsWith(",") || text.endsWith("，")) {
        val tag = text.trim().trimEnd(',', '，').removePrefix("#").trim()
        input.value = ""
        val tags = currentTags.filterIsInstance<String>()
        if (tag.isNotEmpty() && tag !in tags) {
            onMetadataListChanged(tagsState, categoryState, editable, item, viewModel, starredState, inputState, inputState, tags + tag)
        }
    } else {
        input.value = text
    }
}

/** A changed tag list is shown at once and, with write access, saved with the item's metadata. */
@Suppress("UNCHECKED_CAST")
internal fun onMetadataListChanged(
    tagsState: MutableState<*>,
    categoryState: MutableState<*>,
    editable: Boolean,
    item: ContentItem,
    viewModel: MojiViewModel,
    starredState: MutableState<*>,
    inputState: MutableState<*>,
    unusedState: MutableState<*>,
    list: List<*>,
) {
    val tags = list.filterIsInstance<String>()
    (tagsState as MutableState<List<String>>).value = tags
    if (!editable) return
    val category = (categoryState.value as? String)?.trim()?.ifBlank { null }
    viewModel.updateContentMetadata(item, category, tags, starredState.value as? Boolean ?: item.starred)
}

/** Save: a clip stores title, memo, category and tags; other kinds store their metadata. */
@Suppress("UNCHECKED_CAST")
internal fun onMetadataConfirm(
    viewModel: MojiViewModel,
    item: ContentItem,
    tags: List<*>,
    titleState: MutableState<*>,
    memoState: MutableState<*>,
    categoryState: MutableState<*>,
    starredState: MutableState<*>,
    closingState: MutableState<*>,
) {
    val category = (categoryState.value as? String)?.trim()?.ifBlank { null }
    val tagList = tags.filterIsInstance<String>()
    val starred = starredState.value as? Boolean ?: item.starred
    if (item.kind == ContentKind.CLIP) {
        val title = (titleState.value as? String)?.trim().orEmpty().ifBlank { item.title }
        val memo = (memoState.value as? String)?.trim()?.ifBlank { null }
        viewModel.updateClipDetails(item, title, memo, category, tagList, starred)
    } else {
        viewModel.updateContentMetadata(item, category, tagList, starred)
    }
    (closingState as MutableState<Boolean>).value = true
}
