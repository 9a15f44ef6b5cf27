/*
 * Composes the six inline text actions in one NoteFormatActionGrid. All of them share the
 * controller, onDismiss and selection captured at construction, and each click calls runAction
 * with a single command name.
 */
package com.dorralin.moji.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.FormatBold
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatStrikethrough
import androidx.compose.material.icons.filled.FormatUnderlined
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Inline text formatting section of the format action sheet.
internal class NoteFormatTextActions(
    private val controller: NoteEditorController,
    private val onDismiss: () -> Unit,
    private val selection: JSONObject,
) {
    /**
     * Being an operator invoke, the owner composes this section by calling the instance like a
     * function.
     */
    @Composable
    operator fun invoke() {
        // Each entry checks active with the same key it sends to runAction, e.g. "strike" for
        // both. Clear formatting instead passes false, so it is never shown active.
        NoteFormatActionGrid(
            listOf(
                NoteFormatAction(Icons.Default.FormatBold, "加粗", active(selection, "bold")) { runAction(controller, onDismiss, "bold") },
                NoteFormatAction(Icons.Default.FormatItalic, "斜体", active(selection, "italic")) { runAction(controller, onDismiss, "italic") },
                NoteFormatAction(Icons.Default.FormatUnderlined, "下划线", active(selection, "underline")) { runAction(controller, onDismiss, "underline") },
                NoteFormatAction(Icons.Default.FormatStrikethrough, "删除线", active(selection, "strike")) { runAction(controller, onDismiss, "strike") },
                NoteFormatAction(Icons.Default.Code, "行内代码", active(selection, "code")) { runAction(controller, onDismiss, "code") },
                NoteFormatAction(Icons.Default.Clear, "清除格式", false) { runAction(controller, onDismiss, "clearFormatting") },
            )
        )
    }
}
