/*
 * Bottom sheets for choosing what the content list shows (everything, starred items, the trash, a
 * category or a tag) and for creating, renaming and deleting categories and tags. The larger sheet
 * keeps all of its transient UI state in remembered MutableState holders and passes those holders
 * down, so child rows and headers write into them directly. Two LaunchedEffects read that state
 * back: one expands the sheet while an inline "new" field is open, and the other scrolls the list
 * to a section that a header asked for. Rename and delete requests go through dialogs keyed on
 * target holders, which then call the view model.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.Star
import androidx.compose.runtime.MutableState
import androidx.compose.material.icons.rounded.CollectionsBookmark
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Sell
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dorralin.moji.ContentAssignmentFilter
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentCollectionCounts
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.ContentSort

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Compact sheet for one content kind: sort chips on top, then the assignment items inside a tinted
 * frame. Selection and sort changes go only to the caller's callbacks, and nothing here closes the
 * sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ContentAssignmentPickerSheet(
    kind: ContentKind,
    selected: ContentAssignmentFilter,
    sort: ContentSort,
    counts: ContentCollectionCounts,
    onDismiss: () -> Unit,
    onSelect: (ContentAssignmentFilter) -> Unit,
    onSort: (ContentSort) -> Unit,
) {
    // Only CLIP picks the first label and title. Every other ContentKind falls to the second pair,
    // so any kind added later shows those too.
    val label = if (kind == ContentKind.CLIP) "剪藏" else "笔记"
    val sheetTitle = if (kind == ContentKind.CLIP) "全部剪藏" else "全部笔记"
    // The sheet state is created inline with defaults, so this sheet never expands itself
    // programmatically the way CollectionPickerSheet does.
    MojiModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(),
    ) {
        // navigationBarsPadding keeps the last items above the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MojiSheetTitle(sheetTitle)
            // Sort state lives with the caller; the chips only report the new choice through
            // onSort.
            ContentSortChips(selected = sort, onSelect = onSort)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.56f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.75f)),
            ) {
                ContentAssignmentPickerSheetItems(
                    label = label,
                    counts = counts,
                    kind = kind,
                    selected = selected,
                    onSelect = onSelect,
                )
            }
        }
    }
}

/**
 * Full collection sheet: title with close button, sort chips, the summary rows, then a lazy list
 * of categories and tags with inline creation fields. State created here is shared by reference
 * with the helpers below, and the list's item order is mirrored by the index arithmetic in the
 * scroll effect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CollectionPickerSheet(
    state: MojiUiState,
    viewModel: MojiViewModel,
    sort: ContentSort,
    onSort: (ContentSort) -> Unit,
    onDismiss: () -> Unit,
    onSelect: (String?, Boolean) -> Unit,
    onOpenTrash: () -> Unit,
) {
    // Draft name for a new category. It survives while the sheet stays composed and is cleared by
    // the field's cancel and create buttons.
    val newCategory = remember { mutableStateOf("") }
    // While true, the new-category field is an extra list item, which shifts every later item
    // index by one.
    val showNewCategory = remember { mutableStateOf(false) }
    val newTag = remember { mutableStateOf("") }
    val showNewTag = remember { mutableStateOf(false) }
    // A non-null value shows the rename dialog for that category or tag. The rename menus set it.
    val editTarget = remember { mutableStateOf<CollectionEditTarget?>(null) }
    // Seeded with the current name when a rename starts, so the dialog opens prefilled.
    val editingValue = remember { mutableStateOf("") }
    val deleteTarget = remember { mutableStateOf<CollectionEditTarget?>(null) }
    // One-shot scroll request. A header sets it, and the scroll effect consumes it and resets it
    // to null.
    val scrollTarget = remember { mutableStateOf<CollectionPickerScrollTarget?>(null) }
    val collectionListState = rememberLazyListState()
    val sheetState = rememberModalBottomSheetState()
    val coroutineScope = rememberCoroutineScope()
    // Recomputed on each recomposition. It is true while either inline creation field is open.
    val needsExpandedSheet = showNewCategory.value || showNewTag.value
    // Remembered against the scope and sheet state so the same lambda is passed down across
    // recompositions. The launch uses the composition's scope, so it is cancelled when the sheet
    // leaves composition.
    val expandSheet: () -> Unit = remember(coroutineScope, sheetState) {
        { coroutineScope.launch { sheetState.expandPickerSheet() } }
    }
    val collectionCounts = state.collectionCounts
    val availableCategories = state.availableCategories
    val availableTags = state.availableTags
    // Restarts whenever the flag flips. When it is true, the effect waits 80 ms and then expands
    // the sheet, in addition to the expandSheet call the header makes. When it turns false, the
    // effect does nothing, so closing a field never collapses the sheet.
    LaunchedEffect(needsExpandedSheet) {
        if (needsExpandedSheet) {
            delay(80L)
            sheetState.expand()
        }
    }
    // Keyed on the target and both field flags, so a change to any of them cancels a pending run,
    // including its delay. A header tap sets its flag and the target together, which causes one
    // restart. Because the restarted run still sees the non-null target, the request is not lost.
    LaunchedEffect(scrollTarget.value, showNewCategory.value, showNewTag.value) {
        val target = scrollTarget.value ?: return@LaunchedEffect
        // The wait gives the list time to lay out any item just added, because the bounds check
        // below reads totalItemsCount from the last layout.
        delay(180L)
        // List items: categories header, optional new-category field, category rows,
        // tags header, optional new-tag field, tag rows.
        val categoryOffset = if (showNewCategory.value) 1 else 0
        // The category grid sits at index 1 with no new-category field and at index 2 with one.
        val categoryRowsIndex = categoryOffset + 1
        // The new-tag field follows the category header, the optional field, the grid and the tag
        // header. That is index 3 with no category field (0, 1, 2, then 3) and index 4 with one.
        val newTagIndex = categoryOffset + 3
        // Example with both fields open: 1 + 2 + 2 = 5, after header 0, field 1, grid 2, tag
        // header 3 and new-tag field 4. With neither open: 0 + 2 + 1 = 3.
        val tagRowsIndex = categoryOffset + 2 + (if (showNewTag.value) 2 else 1)
        val index = when (target) {
            // This yields index 1 in both cases: the new field when it is shown, otherwise the
            // grid, which then sits at index 1.
            CollectionPickerScrollTarget.CATEGORIES -> if (showNewCategory.value) 1 else categoryRowsIndex
            // The new-tag field is preferred when it is open, so the user lands on the input
            // rather than the grid.
            CollectionPickerScrollTarget.TAGS -> if (showNewTag.value) newTagIndex else tagRowsIndex
        }
        // If the list has not laid out that many items yet, the scroll is skipped silently instead
        // of throwing.
        if (index < collectionListState.layoutInfo.totalItemsCount) {
            collectionListState.animateScrollToItem(index)
        }
        // The target is cleared whether or not a scroll happened, so tapping the same header again
        // sets a fresh value and re-triggers the effect.
        scrollTarget.value = null
    }
    // Placed outside the sheet content. The dialogs show whenever a target holder is non-null,
    // independently of the sheet's layout.
    CollectionEditDialogs(viewModel, editTarget, editingValue, deleteTarget)
    MojiModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // A fixed 780 dp height lets the lazy list take the space left under the fixed header
        // parts.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(780.dp)
                .navigationBarsPadding()
                .padding(horizontal = MojiTokens.sheetHorizontalPadding, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The Box overlays the close button on the title's end edge rather than placing it
            // beside the title.
            Box(Modifier.fillMaxWidth()) {
                MojiSheetTitle("全部内容")
                IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterEnd).size(40.dp)) {
                    Icon(Icons.Rounded.Close, contentDescription = "取消", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            ContentSortChips(selected = sort, onSelect = onSort)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.56f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.75f)),
            ) {
                // The summary rows receive onSelect and onOpenTrash as they are, with no
                // onDismiss, so whether the sheet closes after those rows are tapped is left to
                // the caller.
                CollectionPickerSummary(collectionCounts, state, onSelect, onOpenTrash)
            }
            // weight with fill = false lets the list take at most the remaining column height
            // while staying shorter when its content is short.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                state = collectionListState,
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The order of items in this block is what the scroll effect's index arithmetic
                // assumes. Adding, removing or reordering an item here requires updating both.
                item { CollectionPickerCategoriesHeader(state, expandSheet, showNewCategory, scrollTarget) }
                // Conditional item: present only while showNewCategory is true.
                if (showNewCategory.value) item { CollectionPickerNewCategoryField(viewModel, newCategory, showNewCategory) }
                item { CollectionPickerCategoryRows(availableCategories, onSelect, onDismiss, collectionCounts, editTarget, editingValue, deleteTarget) }
                item { CollectionPickerTagsHeader(state, expandSheet, showNewTag, scrollTarget) }
                // Conditional item: present only while showNewTag is true.
                if (showNewTag.value) item { NewTagSurface(viewModel, newTag, showNewTag) }
                item { CollectionPickerTagGrid(availableTags, viewModel, state, onDismiss, collectionCounts, editTarget, editingValue, deleteTarget) }
            }
        }
    }
}

/**
 * Each action button appears only when both its label and its callback are non-null. Passing a
 * label without a callback hides the button.
 */
@Composable
internal fun CollectionSectionHeader(
    title: String,
    action: String? = null,
    actionIcon: ImageVector? = null,
    onAction: (() -> Unit)? = null,
    secondaryAction: String? = null,
    onSecondaryAction: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        // The icon is optional, but the 4 dp spacer is always drawn before the action text.
        if (action != null && onAction != null) {
            TextButton(onClick = onAction) {
                if (actionIcon != null) Icon(actionIcon, contentDescription = null, modifier = Modifier.size(17.dp))
                Spacer(Modifier.width(4.dp))
                Text(action)
            }
        }
        if (secondaryAction != null && onSecondaryAction != null) {
            TextButton(onClick = onSecondaryAction) { Text(secondaryAction) }
        }
    }
}

/**
 * Two-column card grid for category or tag names with per-name counts. An empty list shows a short
 * message and returns before any layout.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CollectionManageGrid(
    items: List<String>,
    counts: Map<String, Int>,
    category: Boolean,
    onSelect: (String) -> Unit,
    onRename: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    if (items.isEmpty()) {
        Text(
            "没有匹配项",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    // The palette is rebuilt each composition, including the theme's primary color. Only tag cards
    // use it.
    val colors = listOf(
        Color(0xFFD97706),
        Color(0xFFD65A7A),
        Color(0xFF3B82F6),
        Color(0xFF7C63D8),
        Color(0xFF2F8F6B),
        MaterialTheme.colorScheme.primary,
        Color(0xFFB7791F),
    )
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val gap = 8.dp
        // The two cards and one gap fill the measured width. For example, a 360 dp width gives
        // (360 - 8) / 2 = 176 dp per card.
        val cardWidth = (maxWidth - gap) / 2
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalArrangement = Arrangement.spacedBy(gap),
            maxItemsInEachRow = 2,
        ) {
            // A name missing from counts shows 0.
            items.forEachIndexed { index, item ->
                CollectionManageCard(
                    label = item,
                    count = counts[item] ?: 0,
                    icon = if (category) Icons.Rounded.CollectionsBookmark else Icons.Rounded.Sell,
                    iconTint = if (category) {
                        // Categories always use the theme primary color, so only tags get varied
                        // tints.
                        MaterialTheme.colorScheme.primary
                    } else {
                        // Tag tints cycle through the seven colors by position. For example, index
                        // 8 gives 8 % 7 = 1, the second color. A tint therefore follows list
                        // order, not the name.
                        colors[index % colors.size].copy(alpha = 0.86f)
                    },
                    onClick = { onSelect(item) },
                    onRename = { onRename(item) },
                    onDelete = { onDelete(item) },
                    modifier = Modifier.width(cardWidth),
                )
            }
        }
    }
}

/**
 * One managed name card. Tapping the body calls onClick, and the trailing button opens a menu
 * whose open state is local to this card.
 */
@Composable
private fun CollectionManageCard(
    label: String,
    count: Int,
    icon: ImageVector,
    iconTint: Color,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each card keeps its own menu flag, so opening one card's menu leaves the others closed.
    val menuOpen = remember { mutableStateOf(false) }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(MojiTokens.radiusSmall),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.46f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.72f)),
    ) {
        // The clickable is applied before padding, so the whole 58 dp row, padding included,
        // reacts to taps.
        Row(
            modifier = Modifier
                .height(58.dp)
                .clickable(onClick = onClick)
                .padding(start = 10.dp, end = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = iconTint)
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(label, modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "$count 条",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }
            // The Box anchors the dropdown to the more button, so the menu opens at the button.
            Box {
                IconButton(onClick = { menuOpen.value = true }, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Rounded.MoreVert, contentDescription = "管理", modifier = Modifier.size(18.dp))
                }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                    modifier = Modifier.width(104.dp),
                    shape = RoundedCornerShape(MojiTokens.radiusSmall),
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                ) {
                    // menuOpen is passed down so the menu content can read and change the card's
                    // open flag.
                    CollectionManageCardMenuContent(onRename, onDelete, menuOpen)
                }
            }
        }
    }
}

/**
 * Generic picker row with an icon, label and count badge. A selected row gets a tinted background
 * and a stronger badge. The manage button appears only when at least one of onEdit or onDelete is
 * given.
 */
@Composable
internal fun CollectionPickerRow(
    label: String,
    count: Int,
    selected: Boolean,
    icon: ImageVector,
    onClick: () -> Unit,
    onEdit: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    val menuOpen = remember { mutableStateOf(false) }
    // Padding comes before clickable here, so the 2 dp and 1 dp outer margins are outside the tap
    // area.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp, vertical = 1.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(9.dp),
        color = if (selected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.58f) else Color.Transparent,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(MojiTokens.sheetSimpleRowHeight)
                .padding(start = 10.dp, end = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(MojiTokens.iconMedium),
                tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                label,
                Modifier.weight(1f).padding(start = 12.dp),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // RoundedCornerShape(50) is a percentage, which gives the badge pill-shaped ends.
            Surface(
                shape = RoundedCornerShape(50),
                color = if (selected) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.72f)
                },
            ) {
                Text(
                    "$count",
                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
                    color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Rows without edit or delete callbacks, such as the summary rows, show no more button
            // and no menu.
            if (onEdit != null || onDelete != null) {
                Spacer(Modifier.width(4.dp))
                Box {
                    IconButton(onClick = { menuOpen.value = true }, modifier = Modifier.size(MojiTokens.controlHeight)) {
                        Icon(Icons.Rounded.MoreVert, contentDescription = "管理", modifier = Modifier.size(MojiTokens.iconSmall))
                    }
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false },
                        modifier = Modifier.width(92.dp),
                        shape = RoundedCornerShape(12.dp),
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                    ) {
                        // Builds the menu value from the callbacks and the open flag, then calls
                        // Content with that value as receiver inside the DropdownMenu scope.
                        with(CollectionPickerRowMenuContent(onEdit, onDelete, menuOpen)) { Content() }
                    }
                }
            }
        }
    }
}

/** All, starred and the trash, with their counts. */
@Composable
internal fun CollectionPickerSummary(
    counts: ContentCollectionCounts,
    state: MojiUiState,
    onSelect: (String?, Boolean) -> Unit,
    onOpenTrash: () -> Unit,
) {
    // "All" counts as selected only when there is no category filter and neither starred nor trash
    // mode is on; those are the only three fields the condition reads.
    Column(Modifier.padding(vertical = 2.dp)) {
        CollectionPickerRow(
            label = "全部内容",
            count = counts.total,
            selected = state.categoryFilter == null && !state.starredOnly && !state.trashOnly,
            icon = Icons.Rounded.Inbox,
            onClick = { onSelect(null, false) },
        )
        // Selecting starred passes a null category with true, so starred mode replaces any
        // category filter chosen through onSelect.
        CollectionPickerRow(
            label = "收藏",
            count = counts.starred,
            selected = state.starredOnly,
            icon = Icons.Rounded.Star,
            onClick = { onSelect(null, true) },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // Trash does not go through onSelect; it has its own callback, so the caller
                // decides how trash mode is entered.
                CollectionPickerRow(
                    label = "回收站",
                    count = counts.trash,
                    selected = state.trashOnly,
                    icon = Icons.Rounded.Delete,
                    onClick = onOpenTrash,
                )
            }
        }
        CollectionPickerCountText(state.contentTotal)
    }
}

/** Rename and delete of a category or tag, each shown while its target is set. */
@Composable
internal fun CollectionEditDialogs(
    viewModel: MojiViewModel,
    editTarget: MutableState<CollectionEditTarget?>,
    editingValue: MutableState<String>,
    deleteTarget: MutableState<CollectionEditTarget?>,
) {
    // While the target is set, the dialog shows. Save is enabled only when the text is non-blank
    // and its trimmed form differs from the current name. For example, typing " Work " for "Work"
    // keeps Save disabled. The untrimmed text is what reaches renameCategory or renameTag.
    editTarget.value?.let { target ->
        MojiAlertDialog(
            onDismissRequest = { editTarget.value = null },
            title = { Text(if (target.category) "重命名集目" else "重命名标签") },
            text = {
                MojiOutlinedTextField(
                    value = editingValue.value,
                    onValueChange = { editingValue.value = it },
                    label = { Text("名称") },
                    singleLine = true,
                )
            },
            confirmButton = {
                MojiDialogTextAction(
                    text = "保存",
                    enabled = editingValue.value.isNotBlank() && editingValue.value.trim() != target.value,
                    onClick = {
                        if (target.category) viewModel.renameCategory(target.value, editingValue.value) else viewModel.renameTag(target.value, editingValue.value)
                        editTarget.value = null
                    },
                )
            },
            dismissButton = { MojiDialogTextAction(text = "取消", secondary = true, onClick = { editTarget.value = null }) },
        )
    }
    // The delete confirmation calls deleteCategory or deleteTag and then clears the target. The
    // body text differs for categories and tags.
    deleteTarget.value?.let { target ->
        MojiAlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text(if (target.category) "删除集目" else "删除标签") },
            text = { Text(if (target.category) "集目下的内容会转为未归集。" else "标签会从所有内容中移除。") },
            confirmButton = {
                MojiDialogTextAction(text = "删除", emphasized = true, onClick = { if (target.category) viewModel.deleteCategory(target.value) else viewModel.deleteTag(target.value); deleteTarget.value = null })
            },
            dismissButton = { MojiDialogTextAction(text = "取消", secondary = true, onClick = { deleteTarget.value = null }) },
        )
    }
}

/**
 * The title count comes from the size of availableCategories. The action opens the field, expands
 * the sheet and then sets the scroll target, all in one click handler.
 */
@Composable
internal fun CollectionPickerCategoriesHeader(
    state: MojiUiState,
    expandSheet: () -> Unit,
    showNewCategory: MutableState<Boolean>,
    scrollTarget: MutableState<CollectionPickerScrollTarget?>,
) {
    CollectionSectionHeader(
        title = "集目 ${state.availableCategories.size}",
        action = "新建",
        actionIcon = Icons.Rounded.Add,
        onAction = {
            showNewCategory.value = true
            expandSheet()
            scrollTarget.value = CollectionPickerScrollTarget.CATEGORIES
        },
    )
}

/**
 * Mirrors the category header for tags, using showNewTag and the TAGS scroll target.
 */
@Composable
internal fun CollectionPickerTagsHeader(
    state: MojiUiState,
    expandSheet: () -> Unit,
    showNewTag: MutableState<Boolean>,
    scrollTarget: MutableState<CollectionPickerScrollTarget?>,
) {
    CollectionSectionHeader(
        title = "标签 ${state.availableTags.size}",
        action = "新建",
        actionIcon = Icons.Rounded.Add,
        onAction = {
            showNewTag.value = true
            expandSheet()
            scrollTarget.value = CollectionPickerScrollTarget.TAGS
        },
    )
}

/** Inline editor for a new category name; create clears and closes it. */
@Composable
internal fun CollectionPickerNewCategoryField(
    viewModel: MojiViewModel,
    newCategory: MutableState<String>,
    showNewCategory: MutableState<Boolean>,
) {
    // The field takes the remaining width next to the two buttons.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MojiOutlinedTextField(
            value = newCategory.value,
            onValueChange = { newCategory.value = it },
            modifier = Modifier.weight(1f),
            label = { Text("新集目") },
            singleLine = true,
        )
        // Cancel hides the field and clears the draft. Hiding the field changes the scroll
        // effect's keys, but with no target set that run returns at once.
        TextButton(onClick = { showNewCategory.value = false; newCategory.value = "" }) { Text("取消") }
        // Create is enabled only for non-blank text. It passes the untrimmed draft to
        // createCategory, then clears the draft and closes the field.
        TextButton(
            onClick = { viewModel.createCategory(newCategory.value); newCategory.value = ""; showNewCategory.value = false },
            enabled = newCategory.value.isNotBlank(),
        ) { Text("新建集目") }
    }
}

/** The text field of the new-tag row. */
@Composable
internal fun CollectionPickerNewTagField(newTag: MutableState<String>) {
    // Bound directly to the shared draft holder, so text typed here stays in the sheet's newTag
    // state.
    MojiOutlinedTextField(
        value = newTag.value,
        onValueChange = { newTag.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("新标签") },
        singleLine = true,
    )
}

/** The categories as managed cards: a tap opens the category and closes the picker. */
@Composable
internal fun CollectionPickerCategoryRows(
    categories: List<String>,
    onSelect: (String?, Boolean) -> Unit,
    onDismiss: () -> Unit,
    counts: ContentCollectionCounts,
    editTarget: MutableState<CollectionEditTarget?>,
    editingValue: MutableState<String>,
    deleteTarget: MutableState<CollectionEditTarget?>,
) {
    // The counts map is rebuilt on each recomposition from counts.categories, and missing names
    // get 0. Selecting calls onSelect and then onDismiss, in that order. Rename sets the target
    // and seeds the draft with the current name, so the rename dialog starts with Save disabled.
    CollectionManageGrid(
        items = categories,
        counts = categories.associateWith { counts.categories[it] ?: 0 },
        category = true,
        onSelect = { category -> onSelect(category, false); onDismiss() },
        onRename = { category -> editTarget.value = CollectionEditTarget(true, category); editingValue.value = category },
        onDelete = { category -> deleteTarget.value = CollectionEditTarget(true, category) },
    )
}

