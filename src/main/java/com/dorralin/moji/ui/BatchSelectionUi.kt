/*
 * Builds the batch-selection UI: menu rows that act on the current selection, a dialog to choose
 * or create a category, a dialog to choose or type tags, and a shared cancel/confirm row. The two
 * menus show different rows depending on whether the selection is in the trash, and each row
 * simply calls the caller's callback. The dialogs keep their temporary choices in remembered
 * state. On confirm, a completion lambda checks that actions are enabled and that something was
 * chosen before it reports the result. Both dialogs end with CompactDialogActions, whose confirm
 * button uses the same condition as the completion lambda.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * In the trash it emits two rows (permanent delete, restore); otherwise it emits three (move, tag,
 * delete). The cancel row always comes last. Callbacks for the branch not taken are never called.
 * Destructive rows use the error color. The rows are emitted directly, with no container, so they
 * stack in whatever layout scope the caller provides.
 */
@Composable
fun BatchSelectionMenu(
    inTrash: Boolean,
    onMove: () -> Unit,
    onTag: () -> Unit,
    onDelete: () -> Unit,
    onPermanentDelete: () -> Unit,
    onRestore: () -> Unit,
    onCancel: () -> Unit
) {
    if (inTrash) {
        BatchSelectionMenuItem(Icons.Default.DeleteOutline, "永久删除", MaterialTheme.colorScheme.error, onPermanentDelete)
        BatchSelectionMenuItem(Icons.Default.Refresh, "恢复", MaterialTheme.colorScheme.primary, onRestore)
    } else {
        BatchSelectionMenuItem(Icons.Default.CreateNewFolder, "归集", MaterialTheme.colorScheme.primary, onMove)
        BatchSelectionMenuItem(Icons.Default.LocalOffer, "标签", MaterialTheme.colorScheme.primary, onTag)
        BatchSelectionMenuItem(Icons.Default.DeleteOutline, "删除", MaterialTheme.colorScheme.error, onDelete)
    }
    BatchSelectionMenuItem(Icons.Default.Close, "取消", MaterialTheme.colorScheme.onSurfaceVariant, onCancel)
}

/**
 * Same trash/normal split as BatchSelectionMenu, but without the move and tag rows. Outside the
 * trash there is only delete plus cancel.
 */
@Composable
fun QuickNoteSelectionMenu(
    inTrash: Boolean,
    onDelete: () -> Unit,
    onPermanentDelete: () -> Unit,
    onRestore: () -> Unit,
    onCancel: () -> Unit
) {
    if (inTrash) {
        BatchSelectionMenuItem(Icons.Default.DeleteOutline, "永久删除", MaterialTheme.colorScheme.error, onPermanentDelete)
        BatchSelectionMenuItem(Icons.Default.Refresh, "恢复", MaterialTheme.colorScheme.primary, onRestore)
    } else {
        BatchSelectionMenuItem(Icons.Default.DeleteOutline, "删除", MaterialTheme.colorScheme.error, onDelete)
    }
    BatchSelectionMenuItem(Icons.Default.Close, "取消", MaterialTheme.colorScheme.onSurfaceVariant, onCancel)
}

/**
 * A single full-width, fixed-height menu row. The label doubles as the icon's content description
 * and is drawn in the same color as the icon. focusProperties turns off focus, so keyboard focus
 * never lands on the row; it still responds to clicks.
 */
@Composable
private fun BatchSelectionMenuItem(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(38.dp)
            .focusProperties { canFocus = false }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, label, Modifier.size(18.dp), color)
        Spacer(Modifier.width(10.dp))
        Text(label, textAlign = TextAlign.Start, color = color, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Lets the user pick one category, including a null choice shown as the first row, or type a new
 * one. hasSelection records whether any row was picked, because null is itself a valid pick. When
 * actionsEnabled is false, the rows, the text field and confirm are all disabled.
 */
@Composable
fun BatchCategoryDialog(
    categories: List<String>,
    onDismiss: () -> Unit,
    onPick: (String?) -> Unit,
    onCreateAndMove: (String) -> Unit,
    initialCategory: String? = null,
    initialHasSelection: Boolean = false,
    title: String = "归入集目",
    actionsEnabled: Boolean = true
) {
    // This is not keyed, so typed text survives a change to the initial values while the dialog
    // stays composed.
    var newCategory by remember { mutableStateOf("") }
    // This flag is separate from selectedCategory because a null selectedCategory can mean either
    // "nothing picked" or "the null row picked". If either initial value changes, the flag resets
    // to initialHasSelection.
    var hasSelection by remember(initialCategory, initialHasSelection) { mutableStateOf(initialHasSelection) }
    var selectedCategory by remember(initialCategory) { mutableStateOf(initialCategory) }
    // Typed text wins over a list pick. For example, if "A" is selected and "  B " is typed,
    // onCreateAndMove("B") runs and onPick is skipped. If the text is blank and no row was picked,
    // nothing is called. The dialog is never dismissed here; closing it is left to the callbacks.
    val complete = {
        if (actionsEnabled) {
            val typed = newCategory.trim()
            when {
                typed.isNotBlank() -> onCreateAndMove(typed)
                hasSelection -> onPick(selectedCategory)
            }
        }
        Unit
    }
    MojiCompactDialog(onDismiss = onDismiss) {
        MojiDialogHeading(title)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.46f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.76f))
        ) {
            Column(Modifier.padding(horizontal = 10.dp).padding(top = 6.dp, bottom = 8.dp)) {
                // Picking this row chooses null, meaning no specific category, as opposed to
                // leaving the selection empty.
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp)).clickable(enabled = actionsEnabled) {
                        selectedCategory = null
                        hasSelection = true
                    }.padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Selection is shown only once hasSelection is true. So an initialCategory of
                    // null with initialHasSelection false leaves every marker unselected.
                    CompactChoiceMarker(selected = hasSelection && selectedCategory == null)
                    Spacer(Modifier.width(8.dp))
                    Text("所有流光", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium, fontWeight = if (hasSelection && selectedCategory == null) FontWeight.SemiBold else FontWeight.Normal)
                }
                // Selection is matched by string equality, so duplicate names in categories would
                // all show as selected together.
                categories.forEach { category ->
                    val selected = hasSelection && selectedCategory == category
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp)).clickable(enabled = actionsEnabled) {
                            selectedCategory = category
                            hasSelection = true
                        }.padding(horizontal = 6.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CompactChoiceMarker(selected = selected)
                        Spacer(Modifier.width(8.dp))
                        Text(category, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                    }
                }
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = newCategory,
                    onValueChange = { newCategory = it },
                    singleLine = true,
                    enabled = actionsEnabled,
                    shape = RoundedCornerShape(14.dp),
                    label = { Text("新建集目") },
                    colors = OutlinedTextFieldDefaults.colors(
                        unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.82f),
                        focusedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.72f),
                        unfocusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
                        focusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
                    )
                )
            }
        }
        // isNotBlank on the raw text gives the same answer as the trimmed check inside complete.
        // The button is therefore enabled exactly when complete would call one of the callbacks.
        CompactDialogActions(onDismiss = onDismiss, onConfirm = complete, confirmEnabled = actionsEnabled && (hasSelection || newCategory.isNotBlank()))
    }
}

/**
 * Lets the user toggle existing tags and type extra ones. It reports the union through onApply.
 * When allowClear is true, an empty result may be applied, so every tag can be removed.
 */
@Composable
fun BatchTagDialog(
    tags: List<String>,
    onDismiss: () -> Unit,
    onApply: (List<String>) -> Unit,
    selected: Set<String> = emptySet(),
    title: String = "批量添加标签",
    actionsEnabled: Boolean = true,
    allowClear: Boolean = false
) {
    // Keyed on selected, so passing a different set resets the toggles. Passing the same set
    // across recompositions keeps the user's changes.
    var selectedTags by remember(selected) { mutableStateOf(selected) }
    var input by remember { mutableStateOf("") }
    // Typed tags may be separated by ASCII or full-width commas and carry a leading '#'
    val typed = input.split(',', '，').map { it.trim().removePrefix("#") }.filter { it.isNotBlank() }
    // The toggled tags come first, then the typed tags, with duplicates dropped and the first
    // occurrence kept. Example: selectedTags {a} and input "#b, a，c" give typed [b, a, c] and
    // pending [a, b, c]. Because pending is recomputed on each recomposition, removing text
    // removes those tags.
    val pending = (selectedTags + typed).distinct()
    MojiCompactDialog(onDismiss = onDismiss) {
        MojiDialogHeading(title)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.46f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.76f))
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
                // With no known tags, a hint is shown, but the text field below still lets tags be
                // typed.
                if (tags.isEmpty()) Text("尚无标签", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(8.dp))
                tags.forEach { tag ->
                    val isSelected = tag in selectedTags
                    // isSelected is captured for this composition, and the click flips membership
                    // in a new immutable set. Reassigning the set triggers recomposition.
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(enabled = actionsEnabled) { selectedTags = if (isSelected) selectedTags - tag else selectedTags + tag }.padding(horizontal = 6.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CompactChoiceMarker(isSelected, Modifier.clip(RoundedCornerShape(7.dp)))
                        Spacer(Modifier.width(8.dp))
                        Text("#$tag", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    singleLine = true,
                    enabled = actionsEnabled,
                    shape = RoundedCornerShape(14.dp),
                    label = { Text("新增标签") },
                    supportingText = { Text("逗号可添加多个") },
                    colors = OutlinedTextFieldDefaults.colors(
                        unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.82f),
                        focusedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.72f),
                        unfocusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
                        focusedContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
                    )
                )
            }
        }
        // Mirrors confirmEnabled. Without allowClear, an empty pending list is never passed to
        // onApply.
        val complete = {
            if (actionsEnabled && (allowClear || pending.isNotEmpty())) onApply(pending)
            Unit
        }
        CompactDialogActions(onDismiss = onDismiss, onConfirm = complete, confirmEnabled = actionsEnabled && (allowClear || pending.isNotEmpty()))
    }
}

/**
 * Cancel and confirm share the row width equally. Cancel is always enabled and calls onDismiss.
 * Only confirm is gated by confirmEnabled.
 */
@Composable
private fun CompactDialogActions(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier.weight(1f).height(42.dp),
            shape = RoundedCornerShape(13.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant)
        ) {
            Text("取消")
        }
        Button(
            onClick = onConfirm,
            enabled = confirmEnabled,
            modifier = Modifier.weight(1f).height(42.dp),
            shape = RoundedCornerShape(13.dp)
        ) {
            Text("确定")
        }
    }
}
