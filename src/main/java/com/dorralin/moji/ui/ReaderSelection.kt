/*
 * Builds the floating annotation toolbar shown over a reader text selection, plus helpers that
 * turn raw selection data into geometry. A JSON array of rectangles is parsed into a
 * ReaderSelectionPreview, and selectionBounds merges those rectangles into one box.
 * annotationMatchesSelection compares an annotation's quote with a selected quote after
 * normalizing whitespace. The toolbar takes a ReaderSelection and an optional AnnotationRecord,
 * keeps its own expansion and note-draft state keyed on the quote and record id, and positions
 * itself from the selection box and its own measured height. User actions are reported only
 * through the callback parameters.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.BorderColor
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.dorralin.moji.data.AnnotationRecord
import org.json.JSONArray

/**
 * Selection box in the same coordinate space as the toolbar's parent; AnnotationFloatingToolbar
 * converts left/top/width/height directly into dp offsets and sizes.
 */
data class ReaderSelection(
    val quote: String,
    val position: Int,
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    val annotationId: String? = null
)

/**
 * Returns null unless at least one usable rectangle is found, so any preview it returns has a
 * non-empty rects list.
 */
fun parseSelectionPreview(raw: String, cursorX: Double, cursorY: Double): ReaderSelectionPreview? {
    /**
     * Short-circuits the common empty cases before paying for JSON parsing.
     */
    if (raw.isBlank() || raw == "[]") return null
    /**
     * Malformed JSON yields null instead of throwing.
     */
    val array = runCatching { JSONArray(raw) }.getOrNull() ?: return null
    val rects = buildList {
        for (index in 0 until array.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole parse.
            val item = array.optJSONObject(index) ?: continue
            // Missing or non-numeric keys default to NaN, so the finite check below rejects them.
            val left = item.optDouble("left", Double.NaN)
            val top = item.optDouble("top", Double.NaN)
            val width = item.optDouble("width", Double.NaN)
            val height = item.optDouble("height", Double.NaN)
            // Example: {"left":10,"top":20,"width":0,"height":15} is dropped because its width is
            // not positive.
            if (!left.isFinite() || !top.isFinite() || !width.isFinite() || !height.isFinite() || width <= 0.0 || height <= 0.0) continue
            add(
                ReaderSelectionRect(
                    left = left.toFloat(),
                    top = top.toFloat(),
                    width = width.toFloat(),
                    height = height.toFloat()
                )
            )
            // Stops after the eighth rectangle is added; later entries are ignored even if they
            // are valid.
            if (size >= 8) break
        }
    }
    /**
     * An array made only of rejected entries also gives null.
     */
    if (rects.isEmpty()) return null
    return ReaderSelectionPreview(rects, cursorX.toFloat(), cursorY.toFloat())
}

/**
 * Computes the union box of all rectangles; minOf and maxOf throw on an empty list, so the preview
 * must have at least one rect. Example: (left 10, top 20, w 30, h 10) and (0, 35, 50, 10) give
 * right max(40, 50) = 50 and bottom max(30, 45) = 45, so the result is (0, 20, 50, 25).
 */
fun selectionBounds(preview: ReaderSelectionPreview): ReaderSelectionRect {
    val left = preview.rects.minOf { it.left }
    val top = preview.rects.minOf { it.top }
    val right = preview.rects.maxOf { it.left + it.width }
    val bottom = preview.rects.maxOf { it.top + it.height }
    return ReaderSelectionRect(left = left, top = top, width = right - left, height = bottom - top)
}

/**
 * Runs of whitespace, including newlines, collapse to one space and both ends are trimmed.
 * Example: "a\n  b " matches "a b". Two blank quotes never match.
 */
fun annotationMatchesSelection(annotationQuote: String, selectionQuote: String): Boolean {
    val normalized = { value: String -> value.replace(Regex("""\s+"""), " ").trim() }
    val annotation = normalized(annotationQuote)
    val selection = normalized(selectionQuote)
    return annotation.isNotBlank() && annotation == selection
}

/**
 * Renders the toolbar at a computed offset inside its parent. Highlight, note and palette state
 * come from record, while onColor, onSaveNote, onInsert, onShare, onDelete and onDeleteNote carry
 * each user action back to the caller.
 */
@Composable
fun AnnotationFloatingToolbar(
    selection: ReaderSelection,
    record: AnnotationRecord?,
    enabled: Boolean,
    shareEnabled: Boolean,
    parentWidth: Float,
    parentHeight: Float,
    topInset: Float,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    onColor: (String) -> Unit,
    onSaveNote: (String?, String) -> Unit,
    onInsert: (String?, String) -> Unit,
    onShare: (String?, String) -> Unit,
    onDelete: () -> Unit,
    onDeleteNote: () -> Unit
) {
    // A color counts as a highlight only when it is non-null, non-blank and not the literal
    // "none".
    val hasHighlight = record?.color.takeUnless { it.isNullOrBlank() || it == "none" } != null
    val hasNote = !record?.note.isNullOrBlank()
    // Palette swatches; the first entry is the default color when the record has none.
    val colors = listOf("#f5e6a8", "#c8e6d4", "#a8c8f5", "#efc3cf", "#d6c6ed", "#f2c6a0")
    // The color sent by highlight, insert and share actions.
    val activeColor = record?.color
        ?.takeIf { it.isNotBlank() && it != "none" }
        ?: colors.first()
    // Keyed on quote and record id, so a new selection or a different record resets the panels.
    // The note panel starts open when a note exists, and the palette starts open when a highlight
    // exists.
    val noteExpanded = remember(selection.quote, record?.id) { mutableStateOf(hasNote) }
    val colorExpanded = remember(selection.quote, record?.id) { mutableStateOf(hasHighlight) }
    val noteDraft = remember(selection.quote, record?.id) { mutableStateOf(record?.note.orEmpty()) }
    // Whenever the record's note changes, the draft is overwritten with it, which discards any
    // unsaved typing.
    LaunchedEffect(record?.note) {
        noteDraft.value = record?.note.orEmpty()
    }

    val colorScheme = MaterialTheme.colorScheme
    // Dark mode is inferred from the background luminance, not from a theme flag.
    val isDark = colorScheme.background.luminance() < 0.5f
    // Example: parentWidth 300 gives min(350, 284) = 284. The floor of 1 keeps the width positive
    // in very narrow parents.
    val width = minOf(350f, maxOf(parentWidth - 16f, 1f))
    val density = LocalDensity.current
    // Holds the toolbar's pixel height, written by onSizeChanged; it is 0 until the first layout
    // pass.
    val heightPx = remember { mutableIntStateOf(0) }
    val measuredHeight = with(density) { heightPx.intValue.toDp() }.value
    // Until the toolbar has been measured, estimate its height from the expanded sections.
    val estimatedHeight = (if (colorExpanded.value) 40f else 0f) + 60f + (if (noteExpanded.value) 154f else 0f)
    // Example: with only the note panel open, the estimate is 60 + 154 = 214. After measurement,
    // heightPx changes and the toolbar recomposes with the real height.
    val height = if (heightPx.intValue <= 0) estimatedHeight else measuredHeight
    // Centers on the selection, then clamps it 8 from both edges. Example: parentWidth 400, width
    // 350, selection left 20 and width 40 gives 40 - 175 = -135, which is clamped to 8. The upper
    // bound is max(42, 8) = 42.
    val x = (selection.left + selection.width / 2f - width / 2f).coerceIn(8f, maxOf(parentWidth - width - 8f, 8f))
    val aboveY = selection.top - height - 8f
    val belowY = selection.top + selection.height + 8f
    // Also the lowest allowed final y. Example: topInset 24, selection top 30 and height 20,
    // toolbar height 100 gives aboveY -78 < 24, so y becomes belowY 58. The final value is then
    // capped so the bottom stays 8 above parentHeight, unless that cap would fall below this
    // minimum.
    val minimumY = maxOf(topInset, 8f)
    // Prefer placing the toolbar above the selection; fall back to below when there is no room.
    val y = (if (aboveY < minimumY) belowY else aboveY).coerceIn(minimumY, maxOf(parentHeight - height - 8f, minimumY))

    val toolbarColors = colorScheme
    // The panel tint leans more toward surfaceVariant in dark mode.
    val panelColor = lerp(toolbarColors.surface, toolbarColors.surfaceVariant, if (isDark) 0.44f else 0.34f)
    val backgroundBrush = Brush.verticalGradient(
        colors = listOf(
            lerp(toolbarColors.surface, toolbarColors.primaryContainer, if (isDark) 0.22f else 0.16f),
            panelColor
        )
    )
    // The border mixes outlineVariant with primary, and is more opaque in dark mode.
    val borderColor = lerp(toolbarColors.outlineVariant, toolbarColors.primary, if (isDark) 0.34f else 0.22f).copy(alpha = if (isDark) 0.92f else 0.78f)
    val panelShape = RoundedCornerShape(18.dp)
    // Fades in and out across the width; used by the dividers above the palette and the note
    // editor.
    val gradientStops = listOf(
        Color.Transparent,
        toolbarColors.primary.copy(alpha = if (isDark) 0.34f else 0.24f),
        Color.Transparent
    )
    val dividerGradient = Brush.horizontalGradient(gradientStops)
    // The same fade laid vertically, for the separator before the share action.
    val outerDividerGradient = Brush.verticalGradient(
        listOf(
            Color.Transparent,
            toolbarColors.primary.copy(alpha = if (isDark) 0.34f else 0.24f),
            Color.Transparent
        )
    )

    // onSizeChanged feeds heightPx, which feeds the y position on the next composition. zIndex 100
    // draws the toolbar above its siblings.
    Surface(
        modifier = Modifier
            .offset(x = x.dp, y = y.dp)
            .width(width.dp)
            .onSizeChanged { heightPx.intValue = it.height }
            .zIndex(100f),
        shape = panelShape,
        color = panelColor,
        tonalElevation = 2.dp,
        shadowElevation = 12.dp,
        border = BorderStroke(1.dp, borderColor)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(backgroundBrush)
        ) {
            // A 1dp highlight line along the top edge, drawn over the gradient background.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                toolbarColors.primary.copy(alpha = if (isDark) 0.42f else 0.24f),
                                Color.Transparent
                            )
                        )
                    )
            )
            Column(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each action has weight 1, so the five actions split the row width left over
                // after the 1dp separator.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Copy is gated by shareEnabled, not enabled.
                    ReaderSelectionAction(
                        Icons.Default.ContentCopy,
                        "复制",
                        shareEnabled,
                        Modifier.weight(1f),
                        onClick = onCopy
                    )
                    ReaderSelectionAction(
                        Icons.Default.BorderColor,
                        if (hasHighlight) "删除高亮" else "高亮",
                        enabled,
                        Modifier.weight(1f),
                        colorExpanded.value
                    ) {
                        // With an existing highlight, a tap closes the palette and calls onDelete.
                        // Otherwise it opens the palette, closes the note editor and applies
                        // activeColor at once, which is the first swatch when the record has no
                        // color.
                        if (hasHighlight) {
                            colorExpanded.value = false
                            onDelete()
                        } else {
                            colorExpanded.value = true
                            noteExpanded.value = false
                            onColor(activeColor)
                        }
                    }
                    ReaderSelectionAction(
                        Icons.Default.ChatBubbleOutline,
                        if (hasNote) "编辑批注" else "批注",
                        enabled,
                        Modifier.weight(1f),
                        noteExpanded.value
                    ) {
                        // Opening the note editor with no record also closes the palette; with a
                        // record, both panels may stay open.
                        noteExpanded.value = !noteExpanded.value
                        if (noteExpanded.value && record == null) colorExpanded.value = false
                    }
                    ReaderSelectionAction(
                        Icons.Default.EditNote,
                        "插入笔记",
                        enabled,
                        Modifier.weight(1f)
                    ) {
                        // Sends the trimmed draft, or null when it is blank, even if the note
                        // panel is closed.
                        onInsert(noteDraft.value.trim().ifBlank { null }, activeColor)
                    }
                    // Vertical separator between the note actions and share.
                    Box(
                        modifier = Modifier
                            .width(1.dp)
                            .height(28.dp)
                            .background(outerDividerGradient)
                    )
                    ReaderSelectionAction(
                        shareCardIcon,
                        "分享",
                        shareEnabled,
                        Modifier.weight(1f)
                    ) {
                        // Same draft and color rules as insert.
                        onShare(noteDraft.value.trim().ifBlank { null }, activeColor)
                    }
                }

                // The palette row is present only while colorExpanded is true; its height is part
                // of the 40f estimate.
                if (colorExpanded.value) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(dividerGradient)
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(30.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(7.dp)
                        ) {
                            Text(
                                text = "选择高亮颜色",
                                color = toolbarColors.onSurfaceVariant,
                                fontSize = 11.sp,
                                maxLines = 1
                            )
                            // Matching ignores case, so a record color of "#F5E6A8" still marks
                            // the first swatch.
                            colors.forEach { colorHex ->
                                val selected = activeColor.equals(colorHex, ignoreCase = true)
                                // Tapping a swatch calls onColor with its hex but leaves the
                                // palette open.
                                Box(
                                    modifier = Modifier
                                        .size(30.dp)
                                        .border(
                                            width = if (selected) 2.dp else 0.dp,
                                            color = if (selected) toolbarColors.primary else Color.Transparent,
                                            shape = CircleShape
                                        )
                                        .padding(3.dp)
                                        .clickable(enabled = enabled) { onColor(colorHex) },
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Only the fixed palette strings are parsed here; parseColor
                                    // throws on malformed input, and record colors never reach
                                    // this call.
                                    Surface(
                                        modifier = Modifier.size(24.dp),
                                        shape = CircleShape,
                                        color = Color(android.graphics.Color.parseColor(colorHex)),
                                        border = BorderStroke(1.dp, toolbarColors.onSurface.copy(alpha = if (isDark) 0.36f else 0.22f)),
                                        tonalElevation = 0.dp,
                                        shadowElevation = 1.dp
                                    ) {}
                                }
                            }
                        }
                    }
                }

                // Draft editing happens here. Nothing is persisted until the save action runs.
                if (noteExpanded.value) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(dividerGradient)
                        )
                        // Each edit only updates noteDraft.
                        MojiOutlinedTextField(
                            value = noteDraft.value,
                            onValueChange = { noteDraft.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                            placeholder = { Text("写下批注") },
                            maxLines = 4,
                            minLines = 3,
                            shape = RoundedCornerShape(12.dp),
                            textStyle = MaterialTheme.typography.bodyMedium
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(40.dp)
                                .padding(end = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
                        ) {
                            // Delete appears only when the record already has a note. It clears
                            // the draft and closes the editor before calling onDeleteNote.
                            if (hasNote) {
                                ReaderNoteAction(
                                    icon = Icons.Default.DeleteOutline,
                                    label = "删除批注",
                                    enabled = enabled,
                                    container = toolbarColors.error.copy(alpha = if (isDark) 0.16f else 0.09f),
                                    content = toolbarColors.error,
                                    borderColor = toolbarColors.error.copy(alpha = if (isDark) 0.32f else 0.18f)
                                ) {
                                    noteDraft.value = ""
                                    noteExpanded.value = false
                                    onDeleteNote()
                                }
                            }
                            // Collapsing keeps noteDraft, so reopening shows the unsaved text.
                            ReaderNoteAction(
                                icon = Icons.Default.KeyboardArrowUp,
                                label = "收起批注",
                                enabled = enabled,
                                container = toolbarColors.surfaceContainerHighest.copy(alpha = if (isDark) 0.72f else 0.82f),
                                content = toolbarColors.onSurfaceVariant,
                                borderColor = toolbarColors.outlineVariant.copy(alpha = 0.72f)
                            ) { noteExpanded.value = false }
                            // Example: a draft of "  hi \n" is saved as "hi", and "   " is saved
                            // as null.
                            ReaderNoteAction(
                                icon = Icons.Default.Check,
                                label = "保存批注",
                                enabled = enabled,
                                container = toolbarColors.primary,
                                content = toolbarColors.onPrimary,
                                borderColor = toolbarColors.primary
                            ) {
                                noteExpanded.value = false
                                // Passes the record's existing color, or "none", so saving a note
                                // never adds a highlight.
                                onSaveNote(noteDraft.value.trim().ifBlank { null }, record?.color ?: "none")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A 38dp circular icon button. When disabled it is dimmed to 0.48 alpha and its click handler is
 * off. The label is used only as the content description.
 */
@Composable
private fun ReaderNoteAction(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    container: Color,
    content: Color,
    borderColor: Color,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .background(container)
            .border(1.dp, borderColor, CircleShape)
            .alpha(if (enabled) 1f else 0.48f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            icon,
            contentDescription = label,
            modifier = Modifier.size(18.dp),
            tint = content
        )
    }
}

/**
 * A stacked icon-and-label button used in the main action row; selected marks an open panel.
 */
@Composable
private fun ReaderSelectionAction(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    val isDark = colors.background.luminance() < 0.5f
    // Disabled takes precedence over selected for the content color. The background still uses
    // selected alone, so a disabled selected action shows faded content on a tinted background.
    val contentColor = when {
        !enabled -> colors.onSurfaceVariant.copy(alpha = 0.46f)
        selected -> colors.primary
        else -> colors.onSurface.copy(alpha = 0.78f)
    }
    val backgroundColor = if (selected) {
        lerp(colors.surface, colors.primaryContainer, if (isDark) 0.56f else 0.78f)
    } else {
        Color.Transparent
    }
    Column(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(backgroundColor)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically)
    ) {
        Icon(
            icon,
            contentDescription = label,
            modifier = Modifier.size(19.dp),
            tint = contentColor
        )
        Text(
            text = label,
            color = contentColor,
            fontSize = 10.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            lineHeight = 12.sp,
            maxLines = 1
        )
    }
}
