/*
 * Builds the four-button text alignment section from a controller, a dismiss callback and a
 * selection JSONObject. Calling the instance composes a NoteFormatActionGrid in which each entry
 * pairs an icon and label with a state from active and a click that goes to runAction.
 */
package com.dorralin.moji.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatAlignLeft
import androidx.compose.material.icons.automirrored.filled.FormatAlignRight
import androidx.compose.material.icons.filled.FormatAlignCenter
import androidx.compose.material.icons.filled.FormatAlignJustify
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Text alignment section of the format action sheet.
internal class NoteFormatAlignActions(
    private val controller: NoteEditorController,
    private val onDismiss: () -> Unit,
    private val selection: JSONObject,
) {
    /**
     * As an operator invoke, it is composed by calling the instance directly, e.g.
     * NoteFormatAlignActions(controller, onDismiss, selection)().
     */
    @Composable
    operator fun invoke() {
        // State keys and commands differ here: the centre entry checks active with "alignCenter"
        // but sends "align" plus "center" to runAction.
        NoteFormatActionGrid(
            listOf(
                NoteFormatAction(Icons.AutoMirrored.Filled.FormatAlignLeft, "左对齐", active(selection, "alignLeft")) { runAction(controller, onDismiss, "align", "left") },
                NoteFormatAction(Icons.Default.FormatAlignCenter, "居中", active(selection, "alignCenter")) { runAction(controller, onDismiss, "align", "center") },
                NoteFormatAction(Icons.AutoMirrored.Filled.FormatAlignRight, "右对齐", active(selection, "alignRight")) { runAction(controller, onDismiss, "align", "right") },
                NoteFormatAction(Icons.Default.FormatAlignJustify, "两端对齐", active(selection, "alignJustify")) { runAction(controller, onDismiss, "align", "justify") },
            )
        )
    }
}
