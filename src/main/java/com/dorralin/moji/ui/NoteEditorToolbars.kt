/*
 * Builds the note editor's two toolbars: one that floats over a text or table-cell selection, and
 * a format bar under the editor, plus the small rows and grids both use. Both take the page's
 * selection as a JSON string, turn it into a JSONObject with parseSelection, and read its flags
 * with active. Changes go back to the page as named commands through NoteEditorController.command,
 * most of them through runAction, which also closes the open panel. Tab, panel, link-editor and
 * delete-dialog state live in unkeyed remember slots, so they survive new selections, while the
 * parsed selection is rebuilt only when its JSON string changes. Typed links pass through
 * normalizeEditorLink before the "link" command is sent.
 */
package com.dorralin.moji.ui

import android.util.Patterns
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMerge
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Text colours offered for a selection; the same values as [NoteTextColorChoices]. */
internal val NOTE_TEXT_COLORS = listOf("#c65d55", "#b7791f", "#2f855a", "#3b82c4", "#805ad5", "#718096")

/** Highlight swatches; the page stores the name [valueName] gives, as [NoteHighlightColorChoices] does. */
internal val NOTE_HIGHLIGHT_COLORS = listOf("#f5df8a", "#c8e6d4", "#a8c8f5", "#efc3cf", "#d6c6ed", "#f2c6a0")

/**
 * Matched by position with NOTE_HIGHLIGHT_COLORS, so the two lists must be reordered together. For
 * example, "#A8C8F5" matches index 2 when case is ignored, which gives "blue". An unknown colour
 * gives index -1, getOrNull(-1) is null, and the colour passes through unchanged.
 */
private val HIGHLIGHT_NAMES = listOf("yellow", "green", "blue", "rose", "violet", "orange")

/** The highlight name of a swatch colour, e.g. "#f5df8a" is "yellow"; other colours pass through. */
internal fun valueName(color: String): String =
    HIGHLIGHT_NAMES.getOrNull(NOTE_HIGHLIGHT_COLORS.indexOfFirst { it.equals(color, ignoreCase = true) }) ?: color

/** A format flag of the page's selection state (false for a null state or a missing key). */
internal fun active(selection: JSONObject?, name: String): Boolean = selection?.optBoolean(name) == true

/** Runs an editor command and closes the sheet it came from. */
internal fun runAction(controller: NoteEditorController, onDismiss: () -> Unit, command: String, value: String = "") {
    // The command is sent first and the sheet is closed after it, and both happen on every call.
    // Commands that take no argument get the default empty value.
    controller.command(command, value)
    onDismiss()
}

/**
 * A link typed by the user, made absolute: "example.com" becomes "https://example.com". Blank
 * input, spaces and anything that is not a web, mail or phone link give null.
 */
internal fun normalizeEditorLink(input: String): String? {
    // Trimming first means that outer spaces alone never make a link fail.
    val text = input.trim()
    // Whitespace left inside after the trim, as in "a b.com", rejects the input instead of being
    // encoded.
    if (text.isEmpty() || text.any { it.isWhitespace() }) return null
    val lower = text.lowercase()
    // mailto and tel links skip the WEB_URL check and come back as typed (trimmed, original case).
    // The lowercase copy is used only to test the scheme.
    if (lower.startsWith("mailto:") || lower.startsWith("tel:")) return text
    val candidate = if (lower.startsWith("http://") || lower.startsWith("https://")) text else "https://$text"
    // matches() must cover the whole candidate, so a valid URL followed by extra characters gives
    // null rather than a partial link.
    return candidate.takeIf { Patterns.WEB_URL.matcher(it).matches() }
}

/**
 * A null string or malformed JSON gives null instead of an exception, because runCatching absorbs
 * the JSONException from the constructor.
 */
private fun parseSelection(json: String?): JSONObject? = json?.let { runCatching { JSONObject(it) }.getOrNull() }

/**
 * The toolbar floating over a text (or table-cell range) selection while editing, placed under the
 * selection's rectangle the page reports.
 */
@Composable
internal fun NoteSelectionFloatingToolbar(controller: NoteEditorController, selectionJson: String?, enabled: Boolean) {
    // Keyed on the raw string, so parsing repeats only when the page reports a different
    // selection.
    val selection = remember(selectionJson) { parseSelection(selectionJson) }
    // These slots have no key, so an open link editor, its text and error, and the chosen colour
    // mode all persist while the selection changes underneath.
    val linkEditorOpenState = remember { mutableStateOf(false) }
    val linkUrlState = remember { mutableStateOf("") }
    val linkErrorState = remember { mutableStateOf<String?>(null) }
    val colorModeState = remember { mutableStateOf(NoteSelectionColorMode.HIGHLIGHT) }
    val tableCellSelection = active(selection, "tableCellSelection")
    // The open link editor keeps the toolbar shown even when the page reports neither a text nor a
    // cell selection.
    val show = enabled && (active(selection, "hasTextSelection") || tableCellSelection || linkEditorOpenState.value)
    if (!show) return
    // A missing rect gives null, and any missing field inside it defaults to 0.
    val rect = selection?.optJSONObject("rect")?.let {
        NoteSelectionRect(it.optDouble("left", 0.0).toFloat(), it.optDouble("top", 0.0).toFloat(), it.optDouble("width", 0.0).toFloat(), it.optDouble("height", 0.0).toFloat())
    }
    // The page's numbers are used directly as dp. For example, top 120 and height 20 place the bar
    // at 148. With no rect it sits at 8, and top -50 with height 10 gives -32, which is raised to
    // 8.
    val top = ((rect?.top ?: 0f) + (rect?.height ?: 0f) + 8f).coerceAtLeast(8f)
    Box(Modifier.fillMaxWidth().padding(top = top.dp, start = 8.dp, end = 8.dp)) {
        Surface(
            shape = RoundedCornerShape(MojiTokens.radiusLarge),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 6.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.66f)),
        ) {
            // When selection is null, the cell count falls back to 0, every flag to false and both
            // colours to an empty string.
            NoteSelectionToolbarContent(
                tableCellSelection = tableCellSelection,
                controller = controller,
                selectedCellCount = selection?.optInt("selectedCellCount") ?: 0,
                canMergeCells = active(selection, "canMergeCells"),
                canSplitCell = active(selection, "canSplitCell"),
                formatPainterActive = active(selection, "formatPainterActive"),
                selection = selection,
                linkEditorOpenState = linkEditorOpenState,
                linkUrlState = linkUrlState,
                linkErrorState = linkErrorState,
                highlightColor = selection?.optString("highlightColor").orEmpty(),
                textColor = selection?.optString("textColor").orEmpty(),
                colorModeState = colorModeState,
            )
        }
    }
}

@Composable
internal fun SelectionActionButton(icon: ImageVector, label: String, active: Boolean, onClick: () -> Unit) {
    // canFocus = false keeps the button out of focus, so tapping it does not move focus to the
    // button.
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp).focusProperties { canFocus = false }) {
        Icon(
            icon,
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            tint = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun SelectionModeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // clip comes before background and clickable, so the fill and the touch feedback both follow
    // the rounded shape. padding comes last, so the padded area is part of the touch target.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** The link editor row of the selection toolbar. */
@Composable
internal fun SelectionLinkRow(
    url: String,
    error: String?,
    hasExistingLink: Boolean,
    onUrlChange: (String) -> Unit,
    onApply: () -> Unit,
    onCancel: () -> Unit,
    onRemove: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field is marked as an error by the same error value that shows the message below
            // it, so the two always appear together.
            MojiOutlinedTextField(
                url,
                onUrlChange,
                Modifier.weight(1f),
                placeholder = { Text("https://") },
                singleLine = true,
                isError = error != null,
            )
            TextButton(onClick = onApply) { Text("确定") }
            // Remove is offered only when the page says the selection already has a link.
            if (hasExistingLink) TextButton(onClick = onRemove) { Text("移除") }
            IconButton(onClick = onCancel, modifier = Modifier.size(30.dp)) {
                Icon(Icons.Default.Close, contentDescription = "取消", modifier = Modifier.size(17.dp))
            }
        }
        if (error != null) {
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** The toolbar over a range of table cells. */
@Composable
internal fun NoteTableCellRangeToolbar(controller: NoteEditorController, selectedCellCount: Int, canMergeCells: Boolean, canSplitCell: Boolean) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count is whatever the page reported, or 0 when it is missing.
        Text("已选 $selectedCellCount 个单元格", style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
        // Merge and split appear only when the page allows them, and these buttons are never drawn
        // as active.
        if (canMergeCells) SelectionActionButton(Icons.AutoMirrored.Filled.CallMerge, "合并", false) { controller.command("tableMergeCells") }
        if (canSplitCell) SelectionActionButton(Icons.AutoMirrored.Filled.CallSplit, "拆分", false) { controller.command("tableSplitCell") }
        // Cancel clears the selection through the controller's own method rather than through a
        // named command.
        SelectionActionButton(Icons.Default.Close, "取消", false) { controller.clearSelection() }
    }
}

/** A grid of format actions, four to a row. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NoteFormatActionGrid(actions: List<NoteFormatAction>) {
    // Each cell has weight(1f) and a row holds at most four, so a shorter last row stretches its
    // cells. Two actions, for example, each take half the width.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        maxItemsInEachRow = 4,
    ) {
        for (action in actions) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (action.active) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                    .clickable(onClick = action.onClick)
                    .padding(vertical = 9.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(action.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = if (action.active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                Text(action.label, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
        }
    }
}

/** A row of colour swatches; a null colour is the "none" choice, drawn as its label. */
@Composable
internal fun NoteColorRow(choices: List<NoteColorChoice>) {
    // The row scrolls sideways, so choices that do not fit the width stay reachable.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (choice in choices) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(choice.color ?: MaterialTheme.colorScheme.surfaceVariant)
                    .border(if (choice.active) 2.dp else 1.dp, if (choice.active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, CircleShape)
                    .clickable(onClickLabel = choice.label, onClick = choice.onClick),
                contentAlignment = Alignment.Center,
            ) {
                if (choice.color == null) Text(choice.label, fontSize = 10.sp)
            }
        }
    }
}

/** The glyph in front of a block style: "正" for body text, "H1".."H3" for headings. */
@Composable
internal fun NoteBlockStyleGlyph(level: Int?, selected: Boolean) {
    Box(
        modifier = Modifier.size(30.dp).clip(RoundedCornerShape(8.dp))
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // A null level stands for body text. Any other level is printed after "H" as given.
        Text(
            if (level == null) "正" else "H$level",
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * List order is the order of the tabs on the bar. The TABLE entry is skipped outside tables when
 * the bar is drawn.
 */
private val NOTE_FORMAT_TABS = listOf(
    NoteFormatTabItem(NoteFormatTab.TEXT, "文字"),
    NoteFormatTabItem(NoteFormatTab.PARAGRAPH, "段落"),
    NoteFormatTabItem(NoteFormatTab.INSERT, "插入"),
    NoteFormatTabItem(NoteFormatTab.COLOR, "颜色"),
    NoteFormatTabItem(NoteFormatTab.TABLE, "表格"),
)

/**
 * The first field is sent as the blockStyle command's value and compared with the page's reported
 * blockStyle.
 */
private val NOTE_BLOCK_STYLES = listOf(
    NoteBlockStyleOption("p", "正文", null),
    NoteBlockStyleOption("h1", "标题 1", 1),
    NoteBlockStyleOption("h2", "标题 2", 2),
    NoteBlockStyleOption("h3", "标题 3", 3),
)

/**
 * The format bar under the editor: copy and paste, then tabs that open their panel of actions
 * above the bar (the table tab only inside a table).
 */
@Composable
internal fun NoteFormatToolbarV2(
    controller: NoteEditorController,
    enabled: Boolean,
    selectionJson: String?,
    selectedText: String,
    onCopy: () -> Unit,
    onPaste: () -> Unit,
    onInsertImage: () -> Unit,
    onInsertClip: () -> Unit,
    onInsertQuickNote: () -> Unit,
) {
    // Returning before any remember call means that a disabled bar drops its remembered tab, panel
    // and link state. They start fresh when it is enabled again.
    if (!enabled) return
    // Falling back to an empty object keeps selection non-null below, so every flag reads false
    // and every string reads as empty.
    val selection = remember(selectionJson) { parseSelection(selectionJson) ?: JSONObject() }
    val inTable = active(selection, "inTable")
    val selectedTab = remember { mutableStateOf(NoteFormatTab.TEXT) }
    var panelOpen by remember { mutableStateOf(false) }
    val confirmDeleteTable = remember { mutableStateOf(false) }
    val linkState = remember { mutableStateOf(false) }
    val linkUrl = remember { mutableStateOf("") }
    val linkError = remember { mutableStateOf<String?>(null) }
    // Closing a panel only hides it. The selected tab is kept, so the next opening from the same
    // tab shows the same panel.
    val dismiss: () -> Unit = { panelOpen = false }
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.58f))
        // The link row is drawn above any open panel, and it can stay open after the panel closes.
        if (linkState.value) {
            Box(Modifier.padding(horizontal = 10.dp, vertical = 4.dp)) {
                SelectionLinkRow(
                    url = linkUrl.value,
                    error = linkError.value,
                    hasExistingLink = active(selection, "link"),
                    onUrlChange = { linkUrl.value = it; linkError.value = null },
                    onApply = {
                        val link = normalizeEditorLink(linkUrl.value)
                        if (link == null) {
                            // The error stays until the text changes, because onUrlChange clears
                            // it on every edit.
                            linkError.value = "链接格式不正确"
                        } else {
                            // On success the normalized link is sent, and the row closes and
                            // empties, so the next opening starts blank unless it is prefilled.
                            controller.command("link", link)
                            linkState.value = false
                            linkUrl.value = ""
                        }
                    },
                    onCancel = { linkState.value = false; controller.command("unlockSelection") },
                    onRemove = { controller.command("link", ""); linkState.value = false },
                )
            }
        }
        if (panelOpen) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp)) {
                when (selectedTab.value) {
                    NoteFormatTab.TEXT -> NoteFormatTextActions(controller, dismiss, selection)()
                    NoteFormatTab.PARAGRAPH -> {
                        // With no blockStyle reported, "p" is assumed, which marks the body option
                        // as selected.
                        val current = selection.optString("blockStyle", "p")
                        for (option in NOTE_BLOCK_STYLES) {
                            // Each style row is wrapped in its own clickable, which sends that
                            // option's value and closes the panel.
                            Box(Modifier.clickable { runAction(controller, dismiss, "blockStyle", option.value) }) {
                                NoteBlockStyleRow(option, current == option.value)()
                            }
                        }
                        NoteFormatAlignActions(controller, dismiss, selection)()
                        NoteFormatBlockActions(controller, dismiss, selection)()
                        NoteFormatActionGrid(
                            listOf(
                                NoteFormatAction(Icons.AutoMirrored.Filled.FormatListBulleted, "无序列表", active(selection, "bulletList")) { runAction(controller, dismiss, "bulletList") },
                                NoteFormatAction(Icons.Default.FormatListNumbered, "有序列表", active(selection, "orderedList")) { runAction(controller, dismiss, "orderedList") },
                            )
                        )
                    }
                    // The link callback locks the page selection, fills the field with the current
                    // linkHref (empty when there is none) and opens the link row.
                    NoteFormatTab.INSERT -> NoteFormatActionSheetActions(
                        dismiss, onInsertImage,
                        { controller.command("lockSelection"); linkUrl.value = selection.optString("linkHref"); linkState.value = true },
                        onInsertClip, onInsertQuickNote, inTable, controller, selectedTab, selection
                    ).Content()
                    NoteFormatTab.COLOR -> {
                        // Both colour sets are shown together, and each is told its current value
                        // so that the active swatch can be marked.
                        NoteTextColorChoices(selection.optString("textColor"), controller, dismiss).Content()
                        NoteHighlightColorChoices(selection.optString("highlightColor"), controller, dismiss).Content()
                    }
                    // The delete flag is passed in so that table deletion waits for the confirm
                    // dialog below. Other table commands run through runAction at once.
                    NoteFormatTab.TABLE -> NoteFormatActionSheetSlot(controller, dismiss, confirmDeleteTable) { command ->
                        runAction(controller, dismiss, command)
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Copy is enabled only when the selected text has a non-blank character, while paste
            // is always available.
            IconButton(onClick = onCopy, enabled = selectedText.isNotBlank(), modifier = Modifier.focusProperties { canFocus = false }) {
                Icon(Icons.Default.ContentCopy, contentDescription = "复制", modifier = Modifier.size(19.dp))
            }
            IconButton(onClick = onPaste, modifier = Modifier.focusProperties { canFocus = false }) {
                Icon(Icons.Default.ContentPaste, contentDescription = "粘贴", modifier = Modifier.size(19.dp))
            }
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                for (item in NOTE_FORMAT_TABS) {
                    // Inside a table the TABLE tab is added, and outside one it is left out.
                    if (item.tab == NoteFormatTab.TABLE && !inTable) continue
                    // A tab counts as selected only while its panel is open, so a remembered tab
                    // with a closed panel is drawn plain.
                    val selected = panelOpen && selectedTab.value == item.tab
                    Text(
                        item.label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                            .clickable {
                                // Tapping the open tab closes its panel, and tapping any other tab
                                // opens the panel and switches to it. For example, with TEXT open,
                                // tapping TEXT closes it, while tapping PARAGRAPH opens PARAGRAPH.
                                panelOpen = !selected
                                selectedTab.value = item.tab
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        style = MaterialTheme.typography.labelLarge,
                        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
            // A fixed 4 dp gap at the end keeps the last tab clear of the edge.
            Box(Modifier.width(4.dp))
        }
    }
    // The dialog sits outside the bar's Column, so it is shown whether or not a panel is open.
    // Confirming clears the flag before the table is deleted and the panel is closed.
    if (confirmDeleteTable.value) {
        MojiAlertDialog(
            onDismissRequest = { confirmDeleteTable.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeleteTable.value = false
                    runAction(controller, dismiss, "tableDelete")
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteTable.value = false }) { Text("取消") } },
            title = { Text("删除表格？") },
        )
    }
}
