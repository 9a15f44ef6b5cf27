/*
 * Composes the block formatting section from the controller, dismiss callback and selection given
 * at construction. Each click passes one command name, with no extra argument, to runAction.
 */
package com.dorralin.moji.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.HorizontalRule
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Block formatting section of the format action sheet.
internal class NoteFormatBlockActions(
    private val controller: NoteEditorController,
    private val onDismiss: () -> Unit,
    private val selection: JSONObject,
) {
    /**
     * Composed by calling the instance, and each entry's state is read from the selection object
     * held since construction.
     */
    @Composable
    operator fun invoke() {
        // The divider entry passes a literal false, so it is never shown active whatever the
        // selection holds.
        NoteFormatActionGrid(
            listOf(
                NoteFormatAction(Icons.Default.FormatQuote, "引用", active(selection, "blockquote")) { runAction(controller, onDismiss, "blockquote") },
                NoteFormatAction(Icons.Default.Code, "代码块", active(selection, "codeBlock")) { runAction(controller, onDismiss, "codeBlock") },
                NoteFormatAction(Icons.Default.TaskAlt, "任务清单", active(selection, "taskList")) { runAction(controller, onDismiss, "taskList") },
                NoteFormatAction(Icons.Default.HorizontalRule, "分割线", false) { runAction(controller, onDismiss, "horizontalRule") },
            )
        )
    }
}
