/*
 * Builds the five actions of the note format sheet and shows them in a NoteFormatActionGrid. Each
 * action except the table one dismisses the sheet first and then calls its own callback from the
 * caller. The table action sends the "table" command to the controller and switches the tab
 * instead. Only link and table can appear active: link from the selection JSON, and table from
 * inTable.
 */
package com.dorralin.moji.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Every value comes from the caller. selectedTab is shared mutable state, so writing to it here
 * changes which tab its owner shows.
 */
internal class NoteFormatActionSheetActions(
    private val onDismiss: () -> Unit,
    private val onInsertImage: () -> Unit,
    private val onRequestLink: () -> Unit,
    private val onInsertClip: () -> Unit,
    private val onInsertQuickNote: () -> Unit,
    private val inTable: Boolean,
    private val controller: NoteEditorController,
    private val selectedTab: MutableState<NoteFormatTab>,
    private val selection: JSONObject
) {
    @Composable
    fun Content() {
        // Actions keep their list order. The table action never calls onDismiss, so the sheet
        // stays open and moves to the table tab right after the command runs.
        NoteFormatActionGrid(
            listOf(
                NoteFormatAction(Icons.Default.Image, "图片", false) { onDismiss(); onInsertImage() },
                NoteFormatAction(
                    icon = Icons.Default.Link,
                    label = "链接",
                    active = active(selection, "link")
                ) { onDismiss(); onRequestLink() },
                NoteFormatAction(Icons.Default.Add, "剪藏素材", false) { onDismiss(); onInsertClip() },
                NoteFormatAction(Icons.Default.EditNote, "小记", false) { onDismiss(); onInsertQuickNote() },
                NoteFormatAction(
                    icon = Icons.Default.TableChart,
                    label = "表格",
                    active = inTable
                ) { controller.command("table"); selectedTab.value = NoteFormatTab.TABLE }
            )
        )
    }
}
