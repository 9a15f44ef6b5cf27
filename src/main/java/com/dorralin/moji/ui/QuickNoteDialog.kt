/*
 * Builds the quick-note editor as a modal bottom sheet, together with its header row, its
 * tag-suggestion popup and its formatting bar. QuickNoteDialog keeps one set of state holders per
 * note id and hands them to the editing box, which reads and writes them. It derives the tag
 * count, the limit warning and the tag suggestions from those holders, and it shows the delete,
 * convert and share-card dialogs when their flags are set. The helpers below turn the stored note
 * into seed HTML and turn the editor's JSON reports into a tag token or into the active states of
 * the format buttons.
 */
package com.dorralin.moji.ui

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.FormatStrikethrough
import androidx.compose.material.icons.filled.FormatUnderlined
import androidx.compose.material.icons.filled.KeyboardDoubleArrowDown
import androidx.compose.material.icons.filled.KeyboardDoubleArrowUp
import androidx.compose.material.icons.filled.PushPin

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.QuickNote
import com.dorralin.moji.data.countInlineQuickNoteTags
import com.dorralin.moji.data.inlineQuickNoteTags
import com.dorralin.moji.data.matchQuickNoteTagSuggestions
import com.dorralin.moji.data.parseInlineQuickNoteTags
import com.dorralin.moji.data.quickNoteTagColor

import org.json.JSONObject

/**
 * 小记编辑区的基础高度。
 */
internal val QuickNotePanelBaseHeight = 268.dp
/**
 * Each header or suggestion row in the tag popup has this height, and the popup's max height is
 * counted in these rows.
 */
private val QuickNoteTagRowHeight = 36.dp
private val QuickNoteTagPopupWidth = 264.dp
/**
 * Five rows plus 8.dp comes to 188.dp, and the 8.dp matches the column's 4.dp top and bottom
 * padding. That leaves room for the header plus four suggestions before the list scrolls.
 */
private val QuickNoteTagPopupMaxHeight = QuickNoteTagRowHeight * 5 + 8.dp

/**
 * A null editingQuickNote means a new note. Every remember below is keyed on existing?.id, so
 * opening a different note resets all editor state, while recompositions of the same note keep it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickNoteDialog(state: MojiUiState, viewModel: MojiViewModel) {
    val existing = state.editingQuickNote
    // A non-null deletedAt marks the note as being in the recycle bin. In that case tag
    // suggestions turn off and delete becomes permanent.
    val trashed = existing?.deletedAt != null
    // Because the key is the id, this is computed once per note and does not follow later edits to
    // the same note.
    val baseContent = remember(existing?.id) {
        inlineQuickNoteTags(existing?.content.orEmpty(), existing?.tags.orEmpty())
    }
    val seedHtml = remember(existing?.id) { quickNoteSeedHtml(existing) }
    // A fresh controller is made per note, with pageMode set before the box ever receives it.
    val editorController = remember(existing?.id) {
        NoteEditorController().also { it.pageMode = "quick" }
    }
    // This is null when no reader font is imported, and it is only looked up again when the font
    // id changes.
    val fontFile = remember(state.readerImportedFontId) {
        state.readerImportedFontId?.let { viewModel.repository.readerFontFile(it) }
    }
    // Starts from the stored text with tags inlined. After that it is overwritten by both editor
    // callbacks.
    // The holders are handed to the editing box, which reads and writes them.
    val contentState = remember(existing?.id) { mutableStateOf(baseContent) }
    var content by contentState
    val bodyHtmlState = remember(existing?.id) { mutableStateOf(seedHtml) }
    var bodyHtml by bodyHtmlState
    val shareCardState = remember(existing?.id) { mutableStateOf<ShareCardPayload?>(null) }
    var shareCard by shareCardState
    // The pin state starts from the stored flag, and it is false for a new note.
    val pinnedState = remember(existing?.id) { mutableStateOf(existing?.pinned == true) }
    var pinned by pinnedState
    // The box sets this to the hashtag under the caret, or to null when the caret is not inside a
    // tag.
    val tagTokenState = remember(existing?.id) { mutableStateOf<QuickNoteTagToken?>(null) }
    var tagToken by tagTokenState
    // This holds the raw selection JSON that the editor reports. QuickNoteFormatBar reads it to
    // highlight its buttons.
    val selectionJsonState = remember(existing?.id) { mutableStateOf<String?>(null) }
    val confirmConvertState = remember(existing?.id) { mutableStateOf(false) }
    var confirmConvert by confirmConvertState
    val confirmDeleteState = remember(existing?.id) { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    // This is a plain local flag, not handed to the box. It only keeps the limit toast from
    // repeating.
    var tagLimitWarned by remember(existing?.id) { mutableStateOf(false) }
    val detailExpandedState = remember(existing?.id) { mutableStateOf(false) }
    // The count is recomputed from the current content on every recomposition. For example, 9
    // inline tags makes tagLimitExceeded true, while 8 keeps it false.
    val inlineTags = countInlineQuickNoteTags(content)
    val tagLimitExceeded = inlineTags > 8
    // 键盘弹出时吞掉向下的剩余滚动和惯性，避免把 Sheet 拖走。
    val blockSheetSwipeDown = remember {
        object : NestedScrollConnection {
            /**
             * A positive y is leftover downward scroll. For example, available.y = 40 is consumed
             * whole, while -40 yields 0 and passes upward scroll through untouched.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
                Offset(0f, available.y.coerceAtLeast(0f))

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
                Velocity(0f, available.y.coerceAtLeast(0f))
        }
    }
    // This connection consumes nothing. It is handed to the box next to blockSheetSwipeDown as its
    // pass-through counterpart.
    val allowSheetSwipe = remember { object : NestedScrollConnection {} }
    // The keyboard counts as visible whenever the bottom IME inset is above 0 px.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // The confirmValueChange lambda is captured by the sheet state, so it reads this holder
    // instead of imeVisible in order to see the latest value. SideEffect refreshes the holder
    // after each successful composition.
    val swipeImeVisible = remember { mutableStateOf(false) }
    SideEffect { swipeImeVisible.value = imeVisible }
    // Because skipPartiallyExpanded is set, the sheet has no half-open stop. Only a move to Hidden
    // is ever refused, and only while the keyboard is up, so a swipe or a tap on the scrim cannot
    // close it during typing.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { targetValue ->
            targetValue != SheetValue.Hidden || !swipeImeVisible.value
        },
    )
    // In a trashed note any token is ignored, so the suggestion list stays empty.
    val activeToken = tagToken.takeUnless { trashed }
    // When there are no tag counts, the tag cloud is used with a count of 0 for each entry, and
    // those rows then show no number. The keys include tagToken and trashed because those two
    // decide activeToken.
    val suggestions = remember(tagToken, state.quickNoteTagCounts, state.quickNoteTagCloud, trashed) {
        if (activeToken == null) {
            emptyList()
        } else {
            matchQuickNoteTagSuggestions(
                entries = state.quickNoteTagCounts.ifEmpty { state.quickNoteTagCloud.map { it to 0 } },
                query = activeToken.token,
            )
        }
    }
    val context = LocalContext.current
    // The toast fires once each time the count crosses above 8. For example, going 9 → 10
    // relaunches the effect but warns nothing, while dropping to 8 clears the flag so a later 9
    // warns again.
    LaunchedEffect(tagLimitExceeded, inlineTags) {
        if (tagLimitExceeded && !tagLimitWarned) {
            Toast.makeText(context, "最多 8 个标签，请删除多余的 #标签后再保存", Toast.LENGTH_SHORT).show()
            tagLimitWarned = true
        } else if (!tagLimitExceeded) {
            tagLimitWarned = false
        }
    }

    // This needs an existing note, because a new one has no id to delete. For a trashed note it
    // deletes permanently, and otherwise it moves the note to the recycle bin.
    if (confirmDelete && existing != null) {
        MojiAlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = {
                Text(
                    if (trashed) "永久删除小记" else "删除小记",
                )
            },
            text = {
                Text(
                    if (trashed) "此操作无法撤销。" else "小记会移入回收站，之后仍可恢复。",
                )
            },
            confirmButton = {
                MojiDialogTextAction(
                    text = if (trashed) "永久删除" else "删除",
                    onClick = {
                        confirmDelete = false
                        if (trashed) viewModel.permanentlyDeleteQuickNote(existing.id)
                        else viewModel.deleteQuickNote(existing.id)
                    },
                    destructive = true,
                )
            },
            dismissButton = {
                MojiDialogTextAction("取消", onClick = { confirmDelete = false }, secondary = true)
            },
        )
    }
    // The note is converted from the live editor values rather than the stored ones. Tags are
    // parsed back out of the inline #tags, and id is null for a note that was never saved.
    if (confirmConvert) {
        MojiAlertDialog(
            onDismissRequest = { confirmConvert = false },
            title = {
                Text("转为笔记", color = MaterialTheme.colorScheme.onSurface)
            },
            text = {
                Text("小记会作为一篇新笔记重新编辑，原笔记不会删除或覆盖。")
            },
            confirmButton = {
                MojiDialogTextAction(
                    text = "转为笔记",
                    onClick = {
                        confirmConvert = false
                        viewModel.convertQuickNoteToNote(
                            id = existing?.id,
                            content = content,
                            contentHtml = bodyHtml,
                            tags = parseInlineQuickNoteTags(content),
                            pinned = pinned,
                        )
                    },
                )
            },
            dismissButton = {
                MojiDialogTextAction("取消", onClick = { confirmConvert = false }, secondary = true)
            },
        )
    }

    // Dismissing the sheet closes the editor through the view model. imePadding lifts the sheet
    // above the keyboard, and no drag handle is drawn.
    MojiModalBottomSheet(
        onDismissRequest = viewModel::closeQuickNoteEditor,
        modifier = Modifier.imePadding(),
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
        scrimColor = Color.Black.copy(alpha = 0.20f),
        tonalElevation = 0.dp,
        dragHandle = null,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // The editing box: meta row, editor, and the save (or trash) row.
            QuickNoteBoxContent(
                imeVisible = imeVisible,
                blockSheetSwipeDown = blockSheetSwipeDown,
                allowSheetSwipe = allowSheetSwipe,
                expanded = detailExpandedState,
                isTrashed = trashed,
                existing = existing,
                tagCount = inlineTags,
                tagLimitExceeded = tagLimitExceeded,
                content = contentState,
                shareCardPayload = shareCardState,
                uiState = state,
                confirmConvert = confirmConvertState,
                pinned = pinnedState,
                viewModel = viewModel,
                confirmDelete = confirmDeleteState,
                initialHtml = seedHtml,
                readerFontFile = fontFile,
                controller = editorController,
                tagToken = tagTokenState,
                bodyHtml = bodyHtmlState,
                selectionState = selectionJsonState,
                context = context,
                tagSuggestions = suggestions,
            )(this)
        }
    }

    // A local copy lets the nullable state be smart-cast. The box sets shareCardState to open the
    // dialog, and dismissing it sets the state back to null.
    val payload = shareCard
    if (payload != null) {
        val dark = resolvedDarkTheme(state.themeMode)
        ShareCardDialog(
            payload = payload,
            dark = dark,
            onDismiss = { shareCard = null },
        )
    }
}

/**
 * The row is stateless: the caller supplies every flag and callback. Share, convert, pin and
 * delete are hidden for trashed notes, and delete is also hidden for new ones, while the details
 * toggle and close always show.
 */
@Composable
internal fun QuickNoteMetaRow(
    trashed: Boolean,
    isNew: Boolean,
    charCount: Int,
    tagCount: Int,
    tagLimitExceeded: Boolean,
    pinned: Boolean,
    shareCardEnabled: Boolean,
    convertEnabled: Boolean,
    detailsExpanded: Boolean,
    onShareCard: () -> Unit,
    onConvertToNote: () -> Unit,
    onTogglePinned: () -> Unit,
    onDelete: () -> Unit,
    onToggleDetails: () -> Unit,
    onClose: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Trashed is checked first, so a trashed note is labelled as recycle bin even if it were
        // also flagged new.
        val label = when {
            trashed -> "回收站"
            isNew -> "新小记"
            else -> "编辑小记"
        }
        Text(
            text = label,
            color = colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 11.sp,
                letterSpacing = 1.sp,
            ),
            maxLines = 1,
        )
        Text(
            text = "· $charCount 字",
            color = colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
            modifier = Modifier.padding(start = 6.dp),
            maxLines = 1,
        )
        // The counter turns to the error colour once the count goes past 8.
        Text(
            text = "· 标签 $tagCount/8",
            color = if (tagLimitExceeded) colorScheme.error else colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
            modifier = Modifier.padding(start = 5.dp),
            maxLines = 1,
        )
        // The weighted spacer pushes all the action icons to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        if (!trashed) {
            QuickNoteMetaAction(
                icon = shareCardIcon,
                label = "分享卡片",
                enabled = shareCardEnabled,
                onClick = onShareCard,
            )
            QuickNoteMetaAction(
                icon = Icons.Default.EditNote,
                label = "转为笔记",
                enabled = convertEnabled,
                onClick = onConvertToNote,
            )
            QuickNoteMetaAction(
                icon = Icons.Default.PushPin,
                label = if (pinned) "取消置顶" else "置顶",
                active = pinned,
                onClick = onTogglePinned,
            )
            if (!isNew) {
                QuickNoteMetaAction(
                    icon = Icons.Default.DeleteOutline,
                    label = "删除",
                    color = colorScheme.error,
                    onClick = onDelete,
                )
            }
        }
        QuickNoteMetaAction(
            icon = if (detailsExpanded) Icons.Default.KeyboardDoubleArrowDown else Icons.Default.KeyboardDoubleArrowUp,
            label = if (detailsExpanded) "收起编辑区" else "展开编辑区",
            active = detailsExpanded,
            onClick = onToggleDetails,
        )
        QuickNoteMetaAction(
            icon = Icons.Default.Close,
            label = "关闭",
            onClick = onClose,
        )
    }
}

/**
 * The tint is chosen in priority order: disabled first, then an explicit colour, then active, then
 * the default. So the error-coloured delete icon still greys out if it is disabled.
 */
@Composable
private fun QuickNoteMetaAction(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    active: Boolean = false,
    color: Color? = null,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val tint = when {
        !enabled -> colorScheme.onSurfaceVariant.copy(alpha = 0.32f)
        color != null -> color
        active -> colorScheme.primary
        else -> colorScheme.onSurfaceVariant.copy(alpha = 0.82f)
    }
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
    }
}

/**
 * A 1.dp full-width divider drawn in a faint outline colour.
 */
@Composable
internal fun QuickNoteHairline() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.34f)),
    )
}

/**
 * 贴在光标附近的标签候选浮层。
 */
@Composable
internal fun QuickNoteTagPopup(
    suggestions: List<Pair<String, Int>>,
    caret: QuickNoteCaret,
    dark: Boolean,
    onPick: (String) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val listState = rememberScrollState()
    // Each new suggestion list scrolls back to its top, so the best match is not left scrolled out
    // of view.
    LaunchedEffect(suggestions) { listState.scrollTo(0) }
    // The caret arrives in dp, and it is converted here to px for the position provider. A new
    // provider is built only when the caret changes.
    val positionProvider = remember(caret) {
        CaretPopupPositionProvider(
            caretLeftPx = with(density) { caret.left.toPx() },
            caretTopPx = with(density) { caret.top.toPx() },
            caretBottomPx = with(density) { caret.bottom.toPx() },
            gapPx = with(density) { 6.dp.toPx() },
        )
    }
    // The popup does not take focus and is not dismissed by back or by an outside tap. It
    // therefore leaves typing in the editor, and only the caller's condition removes it.
    Popup(
        popupPositionProvider = positionProvider,
        properties = PopupProperties(
            focusable = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        val popupShape = RoundedCornerShape(14.dp)
        Surface(
            modifier = Modifier
                .width(QuickNoteTagPopupWidth)
                .heightIn(max = QuickNoteTagPopupMaxHeight),
            shape = popupShape,
            color = colorScheme.surface,
            shadowElevation = 12.dp,
            border = BorderStroke(1.dp, colorScheme.outlineVariant.copy(alpha = 0.5f)),
        ) {
            // The header row is always drawn, and when there are no suggestions it says there are
            // no existing tags.
            val suggestionLabel = if (suggestions.isEmpty()) "暂无已有标签" else "已有标签"
            val rowHeight = QuickNoteTagRowHeight
            Column(
                modifier = Modifier
                    .verticalScroll(listState)
                    .padding(horizontal = 0.dp, vertical = 4.dp),
            ) {
                Text(
                    text = suggestionLabel,
                    color = colorScheme.onSurfaceVariant.copy(alpha = 0.82f),
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rowHeight)
                        .padding(horizontal = 12.dp),
                )
                suggestions.forEach { (tag, count) ->
                    TagSuggestionRow(
                        tag = tag,
                        count = count,
                        dark = dark,
                        onClick = { onPick(tag) },
                    )
                }
            }
        }
    }
}

/**
 * The same tag always gets the same accent for a given theme, because it comes from
 * quickNoteTagColor(tag, dark).
 */
@Composable
private fun TagSuggestionRow(
    tag: String,
    count: Int,
    dark: Boolean,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val accent = Color(quickNoteTagColor(tag, dark))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(QuickNoteTagRowHeight)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A 5.dp square rotated 45° forms the small diamond marker.
        Box(
            modifier = Modifier
                .size(5.dp)
                .rotate(45f)
                .background(accent, RoundedCornerShape(1.dp)),
        )
        // The text colour blends onSurface toward the accent, by 45% in dark theme and 55% in
        // light.
        Text(
            text = "#$tag",
            color = lerp(colorScheme.onSurface, accent, if (dark) 0.45f else 0.55f),
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp),
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A count of 0, as with tag-cloud fallback entries, shows no number.
        if (count > 0) {
            Text(
                text = count.toString(),
                color = colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                maxLines = 1,
            )
        }
    }
}

/**
 * Malformed JSON gives empty text and a null token, and missing keys default to empty or 0. A
 * token exists only for a non-empty span: start 3 and end 7 gives a token, while start equal to
 * end gives none.
 */
internal fun parseQuickNoteTagContext(json: String): QuickNoteTagContext {
    val root = runCatching { JSONObject(json) }.getOrNull()
    val text = root?.optString("text").orEmpty()
    val token = root?.optString("token").orEmpty()
    val start = root?.optInt("start") ?: 0
    val end = root?.optInt("end") ?: 0
    // Caret values are read as dp directly, and any missing coordinate becomes 0.dp.
    val caret = root?.optJSONObject("caret")
    return QuickNoteTagContext(
        text = text,
        token = if (end > start) {
            QuickNoteTagToken(
                token = token,
                start = start,
                end = end,
                caret = QuickNoteCaret(
                    left = (caret?.optDouble("left", 0.0) ?: 0.0).toFloat().dp,
                    top = (caret?.optDouble("top", 0.0) ?: 0.0).toFloat().dp,
                    bottom = (caret?.optDouble("bottom", 0.0) ?: 0.0).toFloat().dp,
                ),
            )
        } else {
            null
        },
    )
}

/**
 * Non-blank stored HTML is preferred. Otherwise the plain content, with its tags inlined, is
 * converted into paragraphs.
 */
private fun quickNoteSeedHtml(existing: QuickNote?): String {
    val html = existing?.contentHtml?.takeUnless { it.isBlank() }
    if (html != null) {
        val parsed = parseInlineQuickNoteTags(htmlToPlainQuickNoteText(html))
        // 只在正文外保存的标签追加到末尾，正文里已写出的不重复。
        val metadataTags = existing?.tags.orEmpty().filterNot { parsed.contains(it) }
        return if (metadataTags.isEmpty()) {
            html
        } else {
            html + "<p>" + android.text.Html.escapeHtml(metadataTags.joinToString(" ") { "#$it" }) + "</p>"
        }
    }
    return plainTextToQuickNoteHtml(
        inlineQuickNoteTags(existing?.content.orEmpty(), existing?.tags.orEmpty()),
    )
}

/**
 * CRLF and lone CR are first normalised to LF, and then each line becomes its own paragraph. For
 * example, "a\r\n\r\nb" becomes <p>a</p><p></p><p>b</p>, and empty text becomes a single empty
 * paragraph.
 */
private fun plainTextToQuickNoteHtml(text: String): String {
    val html = text.replace("\r\n", "\n").replace('\r', '\n').split('\n').joinToString("") { line ->
        if (line.isBlank()) "<p></p>" else "<p>${android.text.Html.escapeHtml(line)}</p>"
    }
    return html.ifBlank { "<p></p>" }
}

/**
 * Uses the platform's legacy HTML mode and keeps only the text of the spanned result.
 */
internal fun htmlToPlainQuickNoteText(html: String): String =
    android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY).toString()

/**
 * The selection JSON is parsed once per string. Null or invalid JSON leaves every button inactive,
 * and each button sends the same command name that it reads as its state key.
 */
@Composable
internal fun QuickNoteFormatBar(
    controller: NoteEditorController,
    selectionJson: String?,
) {
    val state = remember(selectionJson) {
        selectionJson?.let { json -> runCatching { JSONObject(json) }.getOrNull() }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QuickNoteFormatButton(Icons.Default.FormatBold, "加粗", active = state.booleanState("bold")) {
            controller.command("bold")
        }
        QuickNoteFormatButton(Icons.Default.FormatItalic, "斜体", active = state.booleanState("italic")) {
            controller.command("italic")
        }
        QuickNoteFormatButton(Icons.Default.FormatUnderlined, "下划线", active = state.booleanState("underline")) {
            controller.command("underline")
        }
        QuickNoteFormatButton(Icons.Default.FormatStrikethrough, "删除线", active = state.booleanState("strike")) {
            controller.command("strike")
        }
        QuickNoteFormatButton(Icons.AutoMirrored.Filled.FormatListBulleted, "无序列表", active = state.booleanState("bulletList")) {
            controller.command("bulletList")
        }
        QuickNoteFormatButton(Icons.Default.FormatListNumbered, "有序列表", active = state.booleanState("orderedList")) {
            controller.command("orderedList")
        }
    }
}

/**
 * Returns false for a null object, for a missing key, or for a value that is not true.
 */
private fun JSONObject?.booleanState(key: String): Boolean = this?.optBoolean(key) == true

/**
 * canFocus = false keeps the button out of focus, so a tap does not move focus off the editor and
 * its keyboard.
 */
@Composable
private fun QuickNoteFormatButton(
    icon: ImageVector,
    label: String,
    active: Boolean,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (active) colorScheme.primaryContainer.copy(alpha = 0.58f) else Color.Transparent)
            .focusProperties { canFocus = false }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(19.dp),
            tint = if (active) colorScheme.primary else colorScheme.onSurfaceVariant.copy(alpha = 0.82f),
        )
    }
}
