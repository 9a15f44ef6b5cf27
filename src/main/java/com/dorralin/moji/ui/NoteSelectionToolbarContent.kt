/*
 * Draws the toolbar shown over a note editor selection. When table cells are selected it shows the
 * cell-range toolbar instead; otherwise it shows a row of inline-format buttons above one lower
 * area, which is a format-painter notice, a link editor or a colour palette. Every action is sent
 * to the editor as controller.command with a command name and sometimes a string argument. The
 * link-editor flag, URL draft, error text and colour mode are MutableState objects owned by the
 * caller, so they survive recomposition. The selection JSON and the colour strings are only read,
 * to decide which controls look active.
 */
package com.dorralin.moji.ui

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatClear
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatPaint
import androidx.compose.material.icons.filled.FormatStrikethrough
import androidx.compose.material.icons.filled.FormatUnderlined
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject

/**
 * The three counts and flags are passed through to the cell-range toolbar, and formatPainterActive
 * decides both the painter button's behaviour and which lower area is shown.
 */
@Composable
internal fun NoteSelectionToolbarContent(
    tableCellSelection: Boolean,
    controller: NoteEditorController,
    selectedCellCount: Int,
    canMergeCells: Boolean,
    canSplitCell: Boolean,
    formatPainterActive: Boolean,
    selection: JSONObject?,
    linkEditorOpenState: MutableState<Boolean>,
    linkUrlState: MutableState<String>,
    linkErrorState: MutableState<String?>,
    highlightColor: String,
    textColor: String,
    colorModeState: MutableState<NoteSelectionColorMode>,
) {
    // The table-cell branch replaces the whole formatting UI, and none of the link or colour state
    // is read or written there.
    if (tableCellSelection) {
      NoteTableCellRangeToolbar(controller, selectedCellCount, canMergeCells, canSplitCell)
    } else {
      // With these delegates, assignments inside the click lambdas write straight into the
      // caller's states, which triggers recomposition.
      var linkEditorOpen by linkEditorOpenState
      var linkUrl by linkUrlState
      var linkError by linkErrorState
      var colorMode by colorModeState
      Column(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Each format button is lit when active(selection, name) is true for the current
          // selection JSON, and a tap sends that same name as the command.
          SelectionActionButton(
            icon = Icons.Default.FormatBold,
            label = "加粗",
            active = active(selection, "bold"),
            onClick = { controller.command("bold") },
          )
          SelectionActionButton(
            icon = Icons.Default.FormatItalic,
            label = "斜体",
            active = active(selection, "italic"),
            onClick = { controller.command("italic") },
          )
          SelectionActionButton(
            icon = Icons.Default.FormatUnderlined,
            label = "下划线",
            active = active(selection, "underline"),
            onClick = { controller.command("underline") },
          )
          SelectionActionButton(
            icon = Icons.Default.FormatStrikethrough,
            label = "删除线",
            active = active(selection, "strike"),
            onClick = { controller.command("strike") },
          )
          SelectionActionButton(
            icon = Icons.Default.Code,
            label = "行内代码",
            active = active(selection, "code"),
            onClick = { controller.command("code") },
          )
          // The format painter takes two taps. While formatPainterActive is false a tap sends
          // formatPainterCopy; once the caller reports the painter active, the next tap sends
          // formatPainterApply. The label and the command both come from the same flag.
          SelectionActionButton(
            icon = Icons.Default.FormatPaint,
            label = if (formatPainterActive) "应用格式" else "格式刷",
            active = formatPainterActive,
            onClick = {
              controller.command(if (formatPainterActive) "formatPainterApply" else "formatPainterCopy")
            },
          )
          // Clearing formatting is a one-shot action, so this button is never shown as active.
          SelectionActionButton(
            icon = Icons.Default.FormatClear,
            label = "清除格式",
            active = false,
            onClick = { controller.command("clearFormatting") },
          )
          // The button stays lit while the editor is open, even if the selection has no link yet.
          SelectionActionButton(
            icon = Icons.Default.Link,
            label = "插入链接",
            active = active(selection, "link") || linkEditorOpen,
            onClick = {
              // The selection stays locked while the link editor is open
              linkEditorOpen = !linkEditorOpen
              if (linkEditorOpen) {
                controller.command("lockSelection")
                // optString gives an empty string when linkHref is absent, and the elvis operator
                // covers a null selection, so the field starts blank unless the selection already
                // carries a link.
                linkUrl = selection?.optString("linkHref") ?: ""
                // This clears an error left over from an earlier failed attempt.
                linkError = null
              } else {
                controller.command("unlockSelection")
              }
            },
          )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.58f))
        // The lower area has a fixed priority: painter notice, then link editor, then palette.
        // While the painter is active the link row is hidden even if linkEditorOpen is still true.
        if (formatPainterActive) {
          Row(
            modifier = Modifier.fillMaxWidth().height(34.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Icon(
              imageVector = Icons.Default.FormatPaint,
              contentDescription = null,
              modifier = Modifier.size(17.dp),
              tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(modifier = Modifier.width(7.dp))
            Text(
              text = "已复制格式，请选中目标文字后点击格式刷",
              modifier = Modifier.weight(1f),
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.labelSmall,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
            )
            // With canFocus set to false, tapping this button cannot take focus away from the
            // editor.
            IconButton(
              onClick = { controller.command("formatPainterCancel") },
              modifier = Modifier.size(30.dp).focusProperties { canFocus = false },
            ) {
              Icon(Icons.Default.Close, contentDescription = "取消格式刷", modifier = Modifier.size(17.dp))
            }
          }
        } else if (linkEditorOpen) {
          // The link row is told whether the selection already has a link. Its remove action sends
          // the same link command as apply, but with an empty argument, then closes the editor and
          // clears the draft.
          SelectionLinkRow(
            url = linkUrl,
            error = linkError,
            hasExistingLink = active(
              selection = selection,
              name = "link",
            ),
            onUrlChange = {
              linkUrl = it
              linkError = null
            },
            onApply = {
              val link = normalizeEditorLink(linkUrl)
              if (link == null) {
                // When normalizeEditorLink returns null, the editor stays open with the typed URL
                // kept, so the user can correct it; editing the field clears this message again.
                linkError = "链接格式不正确"
              } else {
                // The normalised link is sent, not the raw text, and the draft is then reset for
                // the next time the editor opens.
                controller.command("link", link)
                linkEditorOpen = false
                linkUrl = ""
              }
            },
            onCancel = {
              linkEditorOpen = false
              linkUrl = ""
              linkError = null
              controller.command("unlockSelection")
            },
            onRemove = {
              controller.command("link", "")
              linkEditorOpen = false
              linkUrl = ""
            },
          )
        } else {
          // The palette row holds two mode chips, then a flexible gap, then the swatches for the
          // current mode and a clear button.
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // The chips only change the caller's colorMode; no command is sent until a swatch is
            // tapped.
            SelectionModeChip(
              label = "高亮",
              selected = colorMode == NoteSelectionColorMode.HIGHLIGHT,
              onClick = { colorMode = NoteSelectionColorMode.HIGHLIGHT },
            )
            SelectionModeChip(
              label = "文字",
              selected = colorMode == NoteSelectionColorMode.TEXT,
              onClick = { colorMode = NoteSelectionColorMode.TEXT },
            )
            Spacer(modifier = Modifier.weight(1f))
            for (color in if (colorMode == NoteSelectionColorMode.HIGHLIGHT) NOTE_HIGHLIGHT_COLORS else NOTE_TEXT_COLORS) {
              val selected =
                when (colorMode) {
                  // Highlight compares against valueName(color) and text compares against the raw
                  // entry, in each case the same form the swatch sends, ignoring case. For
                  // example, a textColor of "#e53935" matches an entry "#E53935".
                  NoteSelectionColorMode.HIGHLIGHT -> highlightColor.equals(valueName(color), ignoreCase = true)
                  NoteSelectionColorMode.TEXT -> textColor.equals(color, ignoreCase = true)
                }
              // Each list entry must be a string that AndroidColor.parseColor accepts, because it
              // throws IllegalArgumentException otherwise.
              val tint = Color(AndroidColor.parseColor(color))
              // The selected swatch gets a 2dp border in the primary colour; the others get a
              // faint 1dp border.
              Surface(
                modifier =
                  Modifier.size(28.dp)
                    .focusProperties { canFocus = false }
                    .clickable(
                      onClick = {
                        controller.command(if (colorMode == NoteSelectionColorMode.HIGHLIGHT) "highlight" else "textColor", if (colorMode == NoteSelectionColorMode.HIGHLIGHT) valueName(color) else color)
                      }
                    ),
                shape = CircleShape,
                color = tint,
                border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.28f)),
                content = {},
              )
            }
            // A tap sends the mode's command with an empty argument. The button is disabled when
            // the current colour for the mode is blank, for example when highlightColor is "" in
            // highlight mode.
            IconButton(
              onClick = { controller.command(if (colorMode == NoteSelectionColorMode.HIGHLIGHT) "highlight" else "textColor", "") },
              modifier = Modifier.size(30.dp).focusProperties { canFocus = false },
              enabled = !(if (colorMode == NoteSelectionColorMode.HIGHLIGHT) highlightColor else textColor).isBlank(),
            ) {
              Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(17.dp))
            }
          }
        }
      }
    }
}
