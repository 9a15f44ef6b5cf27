/*
 * Shows a bottom sheet for managing categories and tags: a field with a button creates a category,
 * and a scrolling list shows every category and tag with edit and delete buttons. The list reads
 * its names from MojiUiState, and every change goes through MojiViewModel. Pressing a row's button
 * only stores an EditTarget in local state, and that state decides which dialog is drawn above the
 * sheet. Confirming or cancelling a dialog sets its target back to null, which closes it.
 */
package com.dorralin.moji.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrganizationSheet(
    state: MojiUiState,
    viewModel: MojiViewModel,
    onDismiss: () -> Unit
) {
    // Text typed for a new category. It is separate from editingValue, so an open rename dialog
    // never overwrites it.
    var newCategory by remember { mutableStateOf("") }
    // A non-null value shows the rename dialog. Its kind, "category" or "tag", picks the title
    // text and which rename call Save makes.
    var editTarget by remember { mutableStateOf<EditTarget?>(null) }
    // Text in the rename field. onEdit fills it with the current name when it sets editTarget, so
    // the dialog opens with that name already in the field.
    var editingValue by remember { mutableStateOf("") }
    // A non-null value shows the delete confirmation dialog. It is handled the same way as
    // editTarget, but nothing can be typed.
    var deleteTarget by remember { mutableStateOf<EditTarget?>(null) }

    // Save is enabled only when the text is not blank and its trimmed form differs from the old
    // name. For example, renaming "work" to " work " stays disabled because the trimmed text
    // equals "work". The text is passed to the view model as typed, without trimming.
    editTarget?.let { target ->
        MojiAlertDialog(
            onDismissRequest = { editTarget = null },
            title = {
                Text(if (target.kind == "category") "重命名集目" else "重命名标签")
            },
            text = {
                MojiOutlinedTextField(
                    value = editingValue,
                    onValueChange = { editingValue = it },
                    label = { Text("名称") },
                    singleLine = true
                )
            },
            confirmButton = {
                MojiDialogTextAction(
                    text = "保存",
                    onClick = {
                        if (target.kind == "category") viewModel.renameCategory(target.value, editingValue)
                        else viewModel.renameTag(target.value, editingValue)
                        editTarget = null
                    },
                    enabled = editingValue.isNotBlank() && editingValue.trim() != target.value
                )
            },
            dismissButton = {
                MojiDialogTextAction(
                    text = "取消",
                    onClick = { editTarget = null },
                    muted = true
                )
            }
        )
    }

    // Deleting happens only after this dialog is confirmed. The kind decides between
    // deleteCategory and deleteTag, and the message warns what happens to content under that
    // category or tag.
    deleteTarget?.let { target ->
        MojiAlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = {
                Text(if (target.kind == "category") "删除集目" else "删除标签")
            },
            text = {
                Text(if (target.kind == "category") "集目下的内容会转为未归集。" else "标签会从所有内容中移除。")
            },
            confirmButton = {
                MojiDialogTextAction(
                    text = "删除",
                    onClick = {
                        if (target.kind == "category") viewModel.deleteCategory(target.value)
                        else viewModel.deleteTag(target.value)
                        deleteTarget = null
                    },
                    destructive = true
                )
            },
            dismissButton = {
                MojiDialogTextAction(
                    text = "取消",
                    onClick = { deleteTarget = null },
                    muted = true
                )
            }
        )
    }

    // Setting skipPartiallyExpanded to false lets the sheet rest half open before it expands
    // fully.
    MojiModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = MojiTokens.sheetHorizontalPadding)
        ) {
            MojiSheetTitle("集目与标签")
            Text(
                "集目用于归类，标签用于交叉筛选。",
                modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                MojiOutlinedTextField(
                    value = newCategory,
                    onValueChange = { newCategory = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("新集目") },
                    singleLine = true
                )
                // The field is cleared right after createCategory is called, so one press adds one
                // category. While the field is blank the button stays disabled.
                OutlinedButton(
                    onClick = {
                        viewModel.createCategory(newCategory)
                        newCategory = ""
                    },
                    enabled = newCategory.isNotBlank()
                ) {
                    Text("添加")
                }
            }
            // The height cap keeps this lazy list from being measured with unbounded height inside
            // the sheet's column. The list scrolls when its content is taller than the cap.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 620.dp)
            ) {
                // The header shows how many categories are in the current state.
                item { SectionTitle("集目 ${state.availableCategories.size}") }
                // Keys get a "category:" prefix, and tags get "tag:", so a category and a tag with
                // the same name don't clash in this shared list. LazyColumn requires unique keys,
                // so each list must not repeat a name.
                items(state.availableCategories, key = { "category:$it" }) { category ->
                    EditableRow(
                        title = category,
                        onEdit = {
                            editTarget = EditTarget("category", category)
                            editingValue = category
                        },
                        onDelete = { deleteTarget = EditTarget("category", category) }
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
                item { SectionTitle("标签 ${state.availableTags.size}") }
                // Tags are shown with a leading "#", but EditTarget and editingValue store the
                // bare tag. Rename and delete therefore get the name exactly as it appears in
                // availableTags.
                items(state.availableTags, key = { "tag:$it" }) { tag ->
                    EditableRow(
                        title = "#$tag",
                        onEdit = {
                            editTarget = EditTarget("tag", tag)
                            editingValue = tag
                        },
                        onDelete = { deleteTarget = EditTarget("tag", tag) }
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
            }
        }
    }
}

/**
 * Header text above each group, in the muted label style.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * A single list row with the name on the left and the edit and delete buttons on the right. The
 * name takes the remaining width and is cut to one line, so a long name cannot push the buttons
 * off the row.
 */
@Composable
private fun EditableRow(title: String, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            title,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 13.dp),
            maxLines = 1
        )
        IconButton(onClick = onEdit) {
            Icon(Icons.Default.Edit, contentDescription = null)
        }
        IconButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    }
}
