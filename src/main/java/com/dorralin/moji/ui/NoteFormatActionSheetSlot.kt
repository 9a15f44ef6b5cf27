/*
 * Builds the table-editing action grid. Ten buttons forward a fixed command name to run. The
 * delete-table button only sets confirmDeleteTable to true and runs no command. Each callback is
 * wrapped in remember, so NoteFormatActionGrid gets the same lambda instances across
 * recompositions while the keys stay unchanged.
 */
package com.dorralin.moji.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMerge
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// run executes a named editor command through controller and onDismiss, so the callbacks are keyed on those two.
@Composable
internal fun NoteFormatActionSheetSlot(
    controller: NoteEditorController,
    onDismiss: () -> Unit,
    confirmDeleteTable: MutableState<Boolean>,
    run: (command: String) -> Unit,
) {
    // Each lambda is cached until controller or onDismiss changes. run is not a key, so a new run
    // passed alongside an unchanged controller and onDismiss is not picked up, and the cached
    // lambda keeps calling the run it first captured.
    val addRowBefore = remember(controller, onDismiss) { { run("tableAddRowBefore") } }
    val addRowAfter = remember(controller, onDismiss) { { run("tableAddRowAfter") } }
    val deleteRow = remember(controller, onDismiss) { { run("tableDeleteRow") } }
    val addColumnBefore = remember(controller, onDismiss) { { run("tableAddColumnBefore") } }
    val addColumnAfter = remember(controller, onDismiss) { { run("tableAddColumnAfter") } }
    val deleteColumn = remember(controller, onDismiss) { { run("tableDeleteColumn") } }
    val mergeCells = remember(controller, onDismiss) { { run("tableMergeCells") } }
    val splitCell = remember(controller, onDismiss) { { run("tableSplitCell") } }
    val toggleHeaderRow = remember(controller, onDismiss) { { run("tableToggleHeaderRow") } }
    val toggleHeaderCell = remember(controller, onDismiss) { { run("tableToggleHeaderCell") } }
    // Has no keys, so it holds the first confirmDeleteTable state object for as long as this
    // composable stays in composition. Setting it to true only requests deletion; no command runs
    // here.
    val requestDeleteTable = remember { { confirmDeleteTable.value = true } }
    // List order is display order: row actions, then column actions, merge and split, the two
    // header toggles, and delete table last. Three entries share the DeleteOutline icon and differ
    // only by label.
    NoteFormatActionGrid(
        actions = listOf(
            NoteFormatAction(Icons.Default.KeyboardArrowUp, "上方行", onClick = addRowBefore),
            NoteFormatAction(Icons.Default.KeyboardArrowDown, "下方行", onClick = addRowAfter),
            NoteFormatAction(Icons.Default.DeleteOutline, "删除行", onClick = deleteRow),
            NoteFormatAction(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "左侧列", onClick = addColumnBefore),
            NoteFormatAction(Icons.AutoMirrored.Filled.KeyboardArrowRight, "右侧列", onClick = addColumnAfter),
            NoteFormatAction(Icons.Default.DeleteOutline, "删除列", onClick = deleteColumn),
            NoteFormatAction(Icons.AutoMirrored.Filled.CallMerge, "合并", onClick = mergeCells),
            NoteFormatAction(Icons.AutoMirrored.Filled.CallSplit, "拆分", onClick = splitCell),
            NoteFormatAction(Icons.Default.TableChart, "表头行", onClick = toggleHeaderRow),
            NoteFormatAction(Icons.Default.ViewColumn, "表头单元格", onClick = toggleHeaderCell),
            NoteFormatAction(Icons.Default.DeleteOutline, "删除表格", onClick = requestDeleteTable),
        )
    )
}
