/*
 * Renders the quick-notes screen: note cards drawn from MojiUiState, shown either as a centered
 * card grid or as a single-column list, with a recycle-bin view, multi-select actions and a search
 * and filter header. QuickNotesSection keeps screen-local state (the ALL/DELETED filter, the
 * selected ids, and a snapshot of deleted notes read straight from the repository database), and
 * it sends note changes to MojiViewModel. The main list arrives already filtered from state.
 * Deleted notes are matched against the query and ordered by quickNoteComparator here.
 * QuickNoteCard draws one note in list or grid form, with QuickNoteTagChips and
 * QuickNoteTagFilterBar drawing the tag pills.
 */
package com.dorralin.moji.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dorralin.moji.MainSection
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentSort
import com.dorralin.moji.data.QuickNote
import com.dorralin.moji.data.stripInlineQuickNoteTags

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switches between active notes (filter ALL) and the recycle bin (DELETED), and lays out cards as
 * a grid when twoPane or as a list otherwise. A measured header and, while anything is selected, a
 * bottom action bar are drawn over the content. Selection mode is not stored separately: it is on
 * exactly while selectedIds is non-empty. Every change to it is reported through
 * onSelectionModeChange.
 */
@Composable
fun QuickNotesSection(
    state: MojiUiState,
    listState: LazyListState,
    viewModel: MojiViewModel,
    twoPane: Boolean,
    onSelectionModeChange: (Boolean) -> Unit,
) {
    // Only the two-pane grid uses this locally remembered state; the list uses the listState
    // passed in by the caller.
    val gridState = rememberLazyGridState()
    var filter by remember { mutableStateOf(QuickNoteFilter.ALL) }
    // Snapshot of the recycle bin. The effect below loads it, and it is pruned locally after
    // restore or permanent delete so the removed cards vanish before the reload finishes.
    var deletedNotes by remember { mutableStateOf<List<QuickNote>>(emptyList()) }
    // Exists only as a key of the loading effect: incrementing it forces a fresh read of deleted
    // notes even when section and total have not changed.
    var deletedRefreshToken by remember { mutableIntStateOf(0) }
    // The State object itself is handed to QuickNotesGridItem, while selectedIds below reads and
    // writes the same state through delegation.
    val selectedIdsState = remember { mutableStateOf(emptySet<String>()) }
    var selectedIds by selectedIdsState
    var confirmPermanentDelete by remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val isSelectionMode = selectedIds.isNotEmpty()

    // Flips membership of one id. For example, {a} with b gives {a, b}, and toggling a and then b
    // from there leaves an empty set, which ends selection mode.
    fun toggleSelection(id: String) {
        selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
    }
    fun clearSelection() {
        selectedIds = emptySet()
    }
    // Allowed only in the recycle bin with something selected. The ids are captured before the
    // selection is cleared, pruned from the local snapshot for immediate feedback, and the token
    // bump reloads the snapshot from the database.
    fun restoreSelected() {
        if (filter != QuickNoteFilter.DELETED || selectedIds.isEmpty()) return
        val ids = selectedIds
        viewModel.restoreQuickNotes(ids)
        deletedNotes = deletedNotes.filterNot { it.id in ids }
        deletedRefreshToken += 1
        clearSelection()
    }
    // Allowed only in the main view. No local pruning happens because that list comes from state,
    // and deletedRefreshToken is not bumped, so the recycle-bin snapshot reloads only when section
    // or quickNotesTotal changes.
    fun deleteSelected() {
        if (filter != QuickNoteFilter.ALL || selectedIds.isEmpty()) return
        viewModel.deleteQuickNotes(selectedIds)
        clearSelection()
    }

    // Also runs on first composition, so the caller hears false once at start.
    LaunchedEffect(isSelectionMode) {
        onSelectionModeChange(isSelectionMode)
    }
    // Each new reset token returns the screen to the main list with nothing selected. The first
    // run only reapplies the initial values.
    LaunchedEffect(state.quickNotesResetToken) {
        filter = QuickNoteFilter.ALL
        selectedIds = emptySet()
    }
    // When this section leaves composition, the caller is told selection mode is off, so it cannot
    // stay stuck in selection mode.
    DisposableEffect(Unit) {
        onDispose { onSelectionModeChange(false) }
    }
    // While selecting, Back only clears the selection. Otherwise this handler is disabled and Back
    // falls through to other handlers.
    BackHandler(enabled = isSelectionMode) {
        selectedIds = emptySet()
    }
    // Reloads only while the quick-notes section is shown; otherwise the previous snapshot is
    // kept. It reads every note including deleted ones and keeps those with deletedAt set, with
    // the database call moved onto Dispatchers.IO.
    LaunchedEffect(state.section, state.quickNotesTotal, deletedRefreshToken) {
        if (state.section == MainSection.QUICK_NOTES) {
            deletedNotes = withContext(Dispatchers.IO) {
                viewModel.repository.database.listQuickNotes(includeDeleted = true).filter { it.deletedAt != null }
            }
        }
    }
    // Only the recycle bin is searched and sorted locally; the main list comes pre-filtered from the state.
    val matchingDeleted = if (state.query.isBlank()) {
        deletedNotes
    } else {
        // Case-insensitive substring match on the raw content, inline tags included. For example,
        // query "MILK" matches "buy milk".
        deletedNotes.filter { it.content.contains(state.query, ignoreCase = true) }
    }
    // Sorted anew on each recomposition using the same sort setting as the main list, so pinned
    // deleted notes still come first.
    val sortedDeleted = matchingDeleted.sortedWith(quickNoteComparator(state.quickNoteSort))
    val displayedNotes = if (filter == QuickNoteFilter.ALL) state.quickNotes else sortedDeleted
    // In the main view the count is the total from state, which can exceed the number of pages
    // loaded so far. In the bin it is the local match count.
    val displayedTotal = if (filter == QuickNoteFilter.ALL) state.quickNotesTotal else sortedDeleted.size
    // -1 when there is no target, or when the target is not in the list on screen, for example an
    // unloaded page or the other filter.
    val targetIndex = state.quickNoteScrollTarget?.let { target ->
        displayedNotes.indexOfFirst { note -> note.id == target }
    } ?: -1
    // Keyed on the token so a repeated request for the same note scrolls again, and on the index
    // so a target that appears later still triggers. Whichever container is in use is scrolled.
    LaunchedEffect(state.quickNoteScrollToken, targetIndex) {
        if (targetIndex >= 0) {
            if (twoPane) gridState.scrollToItem(targetIndex) else listState.scrollToItem(targetIndex)
        }
    }
    // The confirm action captures the ids, closes the dialog, then requests permanent deletion. It
    // prunes and refreshes the bin the same way restoreSelected does.
    if (confirmPermanentDelete) {
        MojiAlertDialog(
            onDismissRequest = { confirmPermanentDelete = false },
            title = { Text("永久删除小记？") },
            text = { Text("确认后选中的 ${selectedIds.size} 条小记会被彻底删除，且无法恢复。") },
            confirmButton = {
                MojiDialogTextAction(
                    text = "永久删除",
                    emphasized = true,
                    onClick = {
                        val ids = selectedIds
                        confirmPermanentDelete = false
                        if (ids.isNotEmpty()) {
                            viewModel.permanentlyDeleteQuickNotes(ids)
                            deletedNotes = deletedNotes.filterNot { it.id in ids }
                            deletedRefreshToken += 1
                            clearSelection()
                        }
                    },
                )
            },
            dismissButton = {
                MojiDialogTextAction(text = "取消", onClick = { confirmPermanentDelete = false })
            },
        )
    }
    // Only the two-pane grid gets a tinted canvas; the list keeps the plain background.
    val canvasColors = if (twoPane) {
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.52f))
    } else {
        Modifier.fillMaxSize()
    }
    // Measured header height in pixels, set by onSizeChanged on the header column and converted to
    // dp for top padding, so the first card starts below the overlaid header. It is 0 until the
    // first measurement.
    var quickNoteHeaderHeightPx by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val quickNoteHeaderHeight = with(density) { quickNoteHeaderHeightPx.toDp() }
    // Message picked by filter, then by query. For example, DELETED with a blank query shows the
    // empty-bin text, and ALL with a non-blank query and no hits shows the no-match text.
    val emptyMessage = when {
        filter == QuickNoteFilter.DELETED && state.query.isBlank() -> "回收站为空"
        filter == QuickNoteFilter.DELETED -> "没有匹配的已删除小记"
        state.query.isBlank() -> "记录一个临时想法"
        else -> "没有匹配的小记"
    }
    // Children stack in order: content first, then header, then selection bar, so the header and
    // bar draw over the scrolling cards.
    Box(canvasColors) {
        if (displayedNotes.isEmpty()) {
            EmptyPane(
                emptyMessage,
                Modifier
                    .fillMaxSize()
                    .padding(top = quickNoteHeaderHeight + 4.dp),
            )
        } else if (twoPane) {
            // BoxWithConstraints supplies maxWidth for the column count below.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                val cardWidth = 210.dp
                val cardHeight = 190.dp
                val cardPitch = 22.dp
                // As many fixed-width cards as fit, at least one.
                val columns = ((maxWidth + cardPitch) / (cardWidth + cardPitch)).toInt().coerceAtLeast(1)
                // Cards plus the gaps between them. For example, maxWidth 700dp gives 722/232 =
                // 3.1, so 3 columns and a width of 3*210 + 2*22 = 674dp, centered. Adding one
                // pitch to maxWidth accounts for there being one gap fewer than cards.
                val flatNoteContentWidth = cardWidth * columns + cardPitch * (columns - 1)
                // The top padding clears the measured header. The 132dp bottom padding lets the
                // last row scroll above the bottom edge where the selection bar is drawn.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier
                        .width(flatNoteContentWidth)
                        .align(Alignment.TopCenter),
                    state = gridState,
                    contentPadding = PaddingValues(top = quickNoteHeaderHeight + 8.dp, bottom = 132.dp),
                    verticalArrangement = Arrangement.spacedBy(cardPitch),
                    horizontalArrangement = Arrangement.spacedBy(cardPitch),
                ) {
                    // Items are addressed by index. Key, span and content type are built from the
                    // displayed list, each note spans a single column, and the card content is the
                    // composable returned by QuickNotesGridItem, called with this item scope and
                    // index.
                    items(
                        count = displayedNotes.size,
                        key = QuickNotesItemKey({ _, note -> QuickNoteIdReference.get(note) }, displayedNotes),
                        span = QuickNotesItemSpan({ _, _, _ -> GridItemSpan(1) }, displayedNotes),
                        contentType = QuickNotesItemType(displayedNotes),
                    ) { index ->
                        QuickNotesGridItem(
                            displayedNotes,
                            state,
                            cardWidth.value,
                            cardHeight.value,
                            isSelectionMode,
                            viewModel,
                            keyboardController,
                            selectedIdsState,
                        )(this, index)
                    }
                    // A paging footer appears only in the main view while state reports more
                    // pages. It spans the full grid row through maxLineSpan.
                    if (filter == QuickNoteFilter.ALL && state.quickNotesHasMore) {
                        item(key = "quick-notes-load-more", span = { GridItemSpan(maxLineSpan) }) {
                            // The load-more item only composes once it is scrolled into view; it
                            // requests another page each time a page arrives while it stays shown.
                            QuickNotesLoadingItem(state, viewModel)(this)
                        }
                    }
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(top = quickNoteHeaderHeight + 4.dp, bottom = 132.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // In selection mode, QuickNoteCard routes taps to onLongClick, so taps toggle
                // selection. Tag taps are ignored during selection. A normal tap hides the soft
                // keyboard before opening the note.
                items(displayedNotes, key = QuickNoteIdGetter, contentType = NullContentType) { note ->
                    QuickNoteCard(
                        note = note,
                        query = state.query,
                        selected = note.id in selectedIds,
                        selectionMode = isSelectionMode,
                        onLongClick = { toggleSelection(note.id) },
                        onTagClick = { tag -> if (!isSelectionMode) viewModel.toggleQuickNoteTagFilter(tag) },
                        onClick = {
                            keyboardController?.hide()
                            viewModel.openQuickNote(note)
                        },
                    )
                }
                if (filter == QuickNoteFilter.ALL && state.quickNotesHasMore) {
                    item(key = "quick-notes-load-more") {
                        if (!state.loadingMoreQuickNotes) {
                            // The load-more item only composes once it is scrolled into view, and
                            // this effect is dropped while a page is loading. Keying on the
                            // loaded list and hasMore requests another page if the footer is still
                            // visible after each page arrives.
                            LaunchedEffect(state.quickNotes, state.quickNotesHasMore) {
                                viewModel.loadMoreQuickNotes()
                            }
                        }
                        // The label reflects whether a page is being fetched right now.
                        Box(Modifier.fillMaxWidth().padding(vertical = 18.dp), contentAlignment = Alignment.Center) {
                            Text(
                                if (state.loadingMoreQuickNotes) "正在加载..." else "上滑继续加载",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .onSizeChanged { quickNoteHeaderHeightPx = it.height },
        ) {
            // One point for the recycle bin, one for any sort other than UPDATED, and one per tag.
            // For example, DELETED with OLDEST and two tags gives 4.
            val activeFilterCount = (if (filter == QuickNoteFilter.DELETED) 1 else 0) +
                (if (state.quickNoteSort != ContentSort.UPDATED) 1 else 0) +
                state.quickNoteTagFilter.size
            // The title follows the filter. In two-pane mode the header is transparent so the
            // tinted canvas shows through.
            SearchHeader(
                if (filter == QuickNoteFilter.ALL) "全部小记" else "已删除",
                state.query,
                "搜索小记内容",
                state.searchExpanded,
                twoPane,
                if (twoPane) Color.Transparent else MaterialTheme.colorScheme.background,
                viewModel::setQuery,
                viewModel::openSearch,
                viewModel::closeSearch,
                filterContent = { dismiss, expanded ->
                    QuickNoteFilterPanel(
                        state.quickNoteTagCounts,
                        state.quickNoteTagFilter,
                        state.quickNoteSort,
                        { tags, sort ->
                            dismiss()
                            // Each filter-panel action dismisses the panel before applying or
                            // clearing the filters.
                            viewModel.applyQuickNoteFilters(tags, sort)
                        },
                        {
                            dismiss()
                            viewModel.clearQuickNoteFilters()
                        },
                        dismiss,
                        expanded,
                    )
                },
                activeFilterCount = activeFilterCount,
                titleMenuContent = { dismiss ->
                    ContentNavigationPanel(
                        state,
                        MainSection.QUICK_NOTES,
                        viewModel,
                        dismiss,
                        QuickNotesNavigationConfig(
                            filter,
                            state.quickNotesTotal,
                            deletedNotes.size,
                            state.quickNoteTagCounts,
                            state.quickNoteTagFilter,
                            {
                                // Switching between main list and bin clears the selection,
                                // because the selected ids belong to the list being left.
                                filter = it
                                clearSelection()
                            },
                            viewModel::toggleQuickNoteTagFilter,
                            { viewModel.setQuickNoteTagFilter(emptyList()) },
                        ),
                    )
                },
                selectionMode = isSelectionMode,
                selectedCount = selectedIds.size,
            )
            // Shown only while search is open with a non-blank query. In the main view it reports
            // the full total rather than the loaded count.
            if (state.searchExpanded && state.query.isNotBlank()) {
                Text(
                    "找到 $displayedTotal 条小记",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The removable tag bar appears only while a tag filter is active.
            if (state.quickNoteTagFilter.isNotEmpty()) {
                QuickNoteTagFilterBar(
                    state.quickNoteTagFilter,
                    viewModel::toggleQuickNoteTagFilter,
                    { viewModel.setQuickNoteTagFilter(emptyList()) },
                )
            }
        }
        // Bin selections offer permanent delete, restore and cancel; main-list selections offer
        // delete and cancel. Each action is also guarded by the filter inside its helper.
        if (isSelectionMode) {
            val actions = if (filter == QuickNoteFilter.DELETED) {
                listOf(
                    SectionActionItem(Icons.Default.DeleteOutline, "永久删除", SectionActionTone.DANGER) {
                        // Permanent deletion only opens the confirmation dialog; nothing is
                        // deleted until it is confirmed.
                        confirmPermanentDelete = true
                    },
                    SectionActionItem(Icons.Default.Refresh, "恢复", SectionActionTone.PRIMARY) {
                        restoreSelected()
                    },
                    SectionActionItem(Icons.Default.Close, "取消", SectionActionTone.NEUTRAL) {
                        clearSelection()
                    },
                )
            } else {
                listOf(
                    SectionActionItem(Icons.Default.DeleteOutline, "删除", SectionActionTone.DANGER) {
                        deleteSelected()
                    },
                    SectionActionItem(Icons.Default.Close, "取消", SectionActionTone.NEUTRAL) {
                        clearSelection()
                    },
                )
            }
            SectionSelectionBar(actions, Modifier.align(Alignment.BottomCenter))
        }
    }
}

/**
 * Shows one removable chip per active tag filter plus a clear button. The weighted inner Row gives
 * the chips all width left by the button, and FlowRow wraps them onto extra lines when they do not
 * fit.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun QuickNoteTagFilterBar(
    tags: List<String>,
    onRemove: (String) -> Unit,
    onClear: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 2.dp, end = 8.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Every chip is drawn as selected, and tapping it removes just that tag through
                // onRemove.
                tags.forEach { tag ->
                    InputChip(
                        selected = true,
                        onClick = { onRemove(tag) },
                        label = { Text(tag) },
                        trailingIcon = {
                            Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp))
                        },
                    )
                }
            }
        }
        TextButton(
            onClick = onClear,
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
        ) {
            Text("清除")
        }
    }
}

/**
 * Draws one note either as a fixed-size, optionally rotated grid card or as a full-width list
 * card. Both share Body for the content. A tap opens the note, or toggles selection while
 * selectionMode is on, and a long press always toggles selection.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun QuickNoteCard(
    note: QuickNote,
    query: String,
    grid: Boolean = false,
    rotation: Float = 0f,
    cardWidth: Dp = 210.dp,
    cardHeight: Dp = 190.dp,
    selected: Boolean = false,
    selectionMode: Boolean = false,
    onLongClick: () -> Unit = {},
    onTagClick: (String) -> Unit = {},
    onClick: () -> Unit,
) {
    // Colors for background, text, pin and tags come from quickNotePalette called with the note
    // id.
    val palette = quickNotePalette(note.id)
    // In list form the card spans the width with 16dp side insets.
    val cardModifier = if (grid) {
        Modifier
            .width(cardWidth)
            .height(cardHeight)
            .rotate(rotation)
    } else {
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
    }
    // Inline tags are stripped for display. With a query, the preview is a snippet around the
    // match instead of the full text.
    val displayNote = stripInlineQuickNoteTags(note.content)
    val preview = if (query.isNotBlank()) matchingSnippet(displayNote, query) else displayNote
    // In selection mode a tap toggles the selection instead of opening the note.
    val clickModifier = Modifier.combinedClickable(
        onLongClick = onLongClick,
        onClick = {
            if (selectionMode) onLongClick() else onClick()
        },
    )

    // Grid form shows the preview, hit count, two tags and the time pushed to the bottom. List
    // form shows a time row with an optional pin icon, the preview, hit count and three tags.
    @Composable
    fun Body() {
        if (grid) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(start = 18.dp, top = 30.dp, end = 18.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                HighlightedText(preview, query, MaterialTheme.typography.bodyMedium, palette.content, 5)
                if (query.isNotBlank()) {
                    // Hits are counted on the raw content, so matches inside inline tags count
                    // too, and the count is capped. For example, 42 shows "42", and 300 or more
                    // shows "300+".
                    val hits = queryOccurrences(note.content, query).coerceAtMost(300)
                    Text(
                        "正文命中 ${if (hits < 300) hits.toString() else "300+"} 处",
                        color = palette.secondaryText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The weighted spacer pushes tags and time to the bottom of the fixed-height card.
                Spacer(Modifier.weight(1f))
                QuickNoteTagChips(
                    tags = note.tags,
                    palette = palette,
                    count = 2,
                    onTagClick = onTagClick,
                )
                Text(
                    formatQuickNoteTime(note.updatedAt),
                    color = palette.metaText,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        } else {
            Column(
                Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (selectionMode) {
                        // Leaves room at the start of the time row for the SelectionCheck drawn
                        // over the top-start corner.
                        Spacer(Modifier.width(26.dp))
                    }
                    if (note.pinned) {
                        Icon(
                            Icons.Default.PushPin,
                            contentDescription = "置顶",
                            modifier = Modifier.size(17.dp),
                            tint = palette.pin,
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(
                        formatQuickNoteTime(note.updatedAt),
                        modifier = Modifier.weight(1f),
                        color = palette.metaText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                HighlightedText(preview, query, MaterialTheme.typography.bodyMedium, palette.content, 4)
                if (query.isNotBlank()) {
                    val hits = queryOccurrences(note.content, query).coerceAtMost(300)
                    Text(
                        "正文命中 ${if (hits < 300) hits.toString() else "300+"} 处",
                        color = palette.secondaryText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                QuickNoteTagChips(
                    tags = note.tags,
                    palette = palette,
                    count = 3,
                    onTagClick = onTagClick,
                )
            }
        }
    }

    // The outer Box keeps the unrotated size for layout while only the Card rotates. The pushpin
    // sits 7dp above the top center, turned 10 degrees more than the card and tinted by pinned
    // state. The selection check at the top end is not rotated.
    if (grid) {
        Box(
            Modifier
                .width(cardWidth)
                .height(cardHeight),
        ) {
            // A selected card gets a strong primary border; others get a faint outline.
            val borderColor = if (selected) {
                MaterialTheme.colorScheme.primary.copy(alpha = 0.9f)
            } else {
                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)
            }
            Card(
                modifier = Modifier
                    .fillMaxSize()
                    .rotate(rotation)
                    .then(clickModifier),
                shape = RoundedCornerShape(MojiTokens.radiusLarge),
                colors = CardDefaults.cardColors(containerColor = palette.background),
                border = BorderStroke(1.dp, borderColor),
            ) {
                Body()
            }
            Icon(
                Icons.Default.PushPin,
                contentDescription = "图钉",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (-7).dp)
                    .size(18.dp)
                    .rotate(rotation + 10f),
                tint = if (note.pinned) palette.pin else palette.inactivePin,
            )
            if (selectionMode) {
                SelectionCheck(
                    selected,
                    onLongClick,
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 6.dp, end = 6.dp),
                )
            }
        }
    } else {
        val borderColor = if (selected) {
            MaterialTheme.colorScheme.primary.copy(alpha = 0.9f)
        } else {
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)
        }
        // Body and the selection check share one Box, so the check overlays the reserved space in
        // the time row.
        Card(
            modifier = cardModifier.then(clickModifier),
            shape = RoundedCornerShape(MojiTokens.radiusLarge),
            colors = CardDefaults.cardColors(containerColor = palette.background),
            border = BorderStroke(1.dp, borderColor),
        ) {
            Box {
                Body()
                if (selectionMode) {
                    SelectionCheck(
                        selected,
                        onLongClick,
                        Modifier
                            .align(Alignment.TopStart)
                            .padding(start = 12.dp, top = 8.dp),
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun QuickNoteTagChips(
    tags: List<String>,
    palette: QuickNotePalette,
    count: Int,
    onTagClick: (String) -> Unit,
) {
    // A note without tags draws nothing, not even an empty FlowRow.
    if (tags.isEmpty()) return
    // At most count pills are shown, and the rest are summarized. For example, 5 tags with count 2
    // show two pills and "+3".
    val shown = tags.take(count)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        shown.forEach { tag ->
            val tagShape = RoundedCornerShape(MojiTokens.radiusPill)
            // Each pill has its own click handler inside the card's clickable area and calls
            // onTagClick with its tag.
            Surface(
                modifier = Modifier.clickable { onTagClick(tag) },
                shape = tagShape,
                color = palette.content.copy(alpha = 0.1f),
            ) {
                Text(
                    tag,
                    color = palette.content,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (tags.size > shown.size) {
            Text(
                "+${tags.size - shown.size}",
                modifier = Modifier.padding(horizontal = 2.dp, vertical = 2.dp),
                color = palette.metaText,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Pinned notes always come first, because false sorts before true on !pinned. Within each group:
 * OLDEST orders by createdAt ascending, then updatedAt. UPDATED orders by newest updatedAt, ties
 * broken by newer createdAt. Any other sort uses newest createdAt, then newest updatedAt.
 */
private fun quickNoteComparator(sort: ContentSort): Comparator<QuickNote> {
    val base = when (sort) {
        ContentSort.OLDEST -> compareBy<QuickNote> { it.createdAt }.thenBy { it.updatedAt }
        ContentSort.UPDATED -> compareByDescending<QuickNote> { it.updatedAt }.thenByDescending { it.createdAt }
        else -> compareByDescending<QuickNote> { it.createdAt }.thenByDescending { it.updatedAt }
    }
    return compareBy<QuickNote> { !it.pinned }.then(base)
}
