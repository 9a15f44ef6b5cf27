/*
 * Renders a library section from one MojiUiState snapshot and passes every user action on to
 * MojiViewModel. Its only local state is the open or closed flags of its sheets, dialogs and
 * selection menu. ContentSection builds a list pane: the search header, the active filter chips,
 * then an empty message, the two-pane list or the refreshable ContentList. In two-pane layout that
 * pane sits at a fixed width beside the open item's detail; in one pane the open item replaces it.
 * ContentList hands row building to ContentSectionRows, which calls contentSectionLazyList inside
 * the LazyColumn. Sheets and confirmation dialogs are drawn after the layout, each only while its
 * flag is set, and each clears its flag before it calls the view model.
 */
package com.dorralin.moji.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorralin.moji.MainSection
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.ContentSort
import com.dorralin.moji.defaultContentKind

/**
 * The library sections (collections, clips, notes): a search header whose title opens the section's
 * navigation, the active filters, the list, and in two-pane layout the open item beside it.
 * Selection mode (a long press) puts the batch actions in the header's menu.
 */
@Composable
fun ContentSection(
    state: MojiUiState,
    twoPane: Boolean,
    mediumLandscape: Boolean,
    contentListState: LazyListState,
    viewModel: MojiViewModel,
) {
    // Each flag below is held with remember, not rememberSaveable, so none survives a
    // configuration change. Each is set by one control and cleared by its own dismiss or action
    // callback.
    var showFilterSheet by remember { mutableStateOf(false) }
    var showCollectionPicker by remember { mutableStateOf(false) }
    var showAssignmentPicker by remember { mutableStateOf(false) }
    var showOrganization by remember { mutableStateOf(false) }
    var showBatchCategory by remember { mutableStateOf(false) }
    var showBatchTags by remember { mutableStateOf(false) }
    var confirmEmptyTrash by remember { mutableStateOf(false) }
    var confirmPermanentDelete by remember { mutableStateOf(false) }
    // Every entry in the selection menu sets this back to false first, so the dropdown does not
    // stay open over a dialog that the entry opens.
    var selectionMenuOpen by remember { mutableStateOf(false) }
    // Back only ends the selection while items are selected. Otherwise the back event passes through.
    BackHandler(enabled = state.selectionMode) {
        viewModel.clearSelection()
    }

    // kind is null when defaultContentKind gives no kind for the section. That null later chooses
    // between the collection picker and the assignment picker, and between the search
    // placeholders.
    val kind = defaultContentKind(state.section)
    // The branches are checked in order. Trash wins over everything, and the clip and note
    // sections win over any star or category filter. A null categoryFilter differs from an empty
    // one: an empty string skips the isNullOrEmpty branch and gets the fixed label for an empty
    // category, while null falls through to the all-content title.
    val title = when {
        state.trashOnly -> "回收站"
        state.section == MainSection.CLIPS -> "剪藏"
        state.section == MainSection.NOTES -> "笔记"
        state.starredOnly -> "收藏"
        !state.categoryFilter.isNullOrEmpty() -> state.categoryFilter
        state.categoryFilter == "" -> "未归集"
        else -> "全部内容"
    }
    // The callbacks are remembered per view model, so the same lambda instances reach the list
    // rows on every recomposition.
    val onOpen: (ContentItem) -> Unit = remember(viewModel) { { item -> viewModel.selectContent(item) } }
    val onToggleStar = remember(viewModel) { ContentSectionToggleStar(viewModel) }
    val onLongPress: (ContentItem) -> Unit = remember(viewModel) { { item -> viewModel.toggleContentSelection(item) } }
    // Only loaded items can match, so selectedItems.size can be smaller than selectedIds.size. All
    // the single-item branches below count selectedItems, not selectedIds.
    val selectedItems = state.content.filter { it.id in state.selectedIds }
    // Every filter that narrows the list counts once; the badge on the title shows the sum.
    val activeFilterCount = listOf(
        state.categoryFilter != null,
        state.tagFilter != null,
        state.starredOnly,
        state.contentSort != ContentSort.UPDATED,
    ).count { it }
    // hasFilter adds the search query and the trash view to the badge filters. For example, a
    // blank query with only a tag filter gives count 1 and hasFilter true. Sort UPDATED with
    // nothing else set gives count 0 and hasFilter false. hasFilter picks the empty message and
    // turns off pull to refresh in ContentList.
    val hasFilter = activeFilterCount > 0 || state.query.isNotBlank() || state.trashOnly

    // listPane is a composable lambda taking a modifier, so the same header, chips and list can be
    // placed at a fixed width beside the detail or at full size alone.
    val listPane: @Composable (Modifier) -> Unit = { paneModifier ->
        Column(paneModifier) {
            // The header's trailing slot depends on the mode: the batch menu while selecting, the
            // empty-trash button in the trash view, and otherwise the button that opens the
            // organization sheet.
            SearchHeader(
                title = title,
                query = state.query,
                placeholder = if (kind == ContentKind.CLIP) "搜索剪藏" else if (kind == ContentKind.NOTE) "搜索笔记" else "搜索全部内容",
                expanded = state.searchExpanded,
                dense = twoPane,
                containerColor = if (twoPane) Color.Transparent else MaterialTheme.colorScheme.background,
                onQuery = viewModel::setQuery,
                onExpand = viewModel::openSearch,
                onClose = viewModel::closeSearch,
                onSubmit = remember(viewModel) { ContentSectionRefresh(viewModel) },
                filterContent = { dismiss, showApplyAction ->
                    ContentFilterPanel(state, viewModel::applyContentFilterOptions, dismiss, showApplyAction)
                },
                activeFilterCount = activeFilterCount,
                // The title opens the section's picker sheet on a phone and the navigation panel
                // beside the list.
                onTitleClick = {
                    if (kind == null) showCollectionPicker = true else showAssignmentPicker = true
                },
                titleMenuContent = if (twoPane) {
                    { dismiss -> ContentNavigationPanel(state, state.section, viewModel, dismiss) }
                } else {
                    null
                },
                selectionMode = state.selectionMode,
                selectedCount = state.selectedIds.size,
                trailing = {
                    if (state.selectionMode) {
                        // The Box anchors the DropdownMenu to the overflow button, so the menu
                        // opens at that button.
                        Box {
                            IconButton(onClick = { selectionMenuOpen = true }) {
                                Icon(Icons.Default.MoreVert, contentDescription = "批量操作")
                            }
                            DropdownMenu(expanded = selectionMenuOpen, onDismissRequest = { selectionMenuOpen = false }) {
                                // Manual order moves one item at a time.
                                if (state.contentSort == ContentSort.MANUAL && selectedItems.size == 1) {
                                    // Up passes an offset of -1 and down passes 1 to moveContent,
                                    // always for the one selected item among the loaded ones.
                                    DropdownMenuItem(
                                        text = { Text("上移") },
                                        leadingIcon = { Icon(Icons.Default.ArrowUpward, null) },
                                        onClick = { selectionMenuOpen = false; viewModel.moveContent(selectedItems.first(), -1) },
                                    )
                                    DropdownMenuItem(
                                        text = { Text("下移") },
                                        leadingIcon = { Icon(Icons.Default.ArrowDownward, null) },
                                        onClick = { selectionMenuOpen = false; viewModel.moveContent(selectedItems.first(), 1) },
                                    )
                                }
                                // BatchSelectionMenu gets only the trash flag and callbacks. Move
                                // and tag open dialogs drawn near the end of this function,
                                // permanent delete goes through a confirmation dialog, and delete
                                // and restore act at once.
                                BatchSelectionMenu(
                                    inTrash = state.trashOnly,
                                    onMove = { selectionMenuOpen = false; showBatchCategory = true },
                                    onTag = { selectionMenuOpen = false; showBatchTags = true },
                                    onDelete = {
                                        selectionMenuOpen = false
                                        // One item goes through the single-item call, several
                                        // through the batch.
                                        if (selectedItems.size == 1) {
                                            // After the single-item call the selection is cleared
                                            // explicitly here. The batch branch makes no
                                            // clearSelection call in this function.
                                            viewModel.deleteContent(selectedItems.first())
                                            viewModel.clearSelection()
                                        } else {
                                            viewModel.batchDelete()
                                        }
                                    },
                                    onPermanentDelete = { selectionMenuOpen = false; confirmPermanentDelete = true },
                                    onRestore = {
                                        selectionMenuOpen = false
                                        if (selectedItems.size == 1) {
                                            // As with delete, the single-item restore is followed
                                            // by an explicit clearSelection and the batch restore
                                            // is not.
                                            viewModel.restoreContent(selectedItems.first())
                                            viewModel.clearSelection()
                                        } else {
                                            viewModel.batchRestore()
                                        }
                                    },
                                    onCancel = { selectionMenuOpen = false; viewModel.clearSelection() },
                                )
                            }
                        }
                    } else if (state.trashOnly) {
                        // The button only sets the confirmation flag; emptyTrash runs from the
                        // dialog further down.
                        IconButton(onClick = { confirmEmptyTrash = true }) {
                            Icon(Icons.Default.DeleteSweep, contentDescription = "清空回收站")
                        }
                    } else {
                        // Outside selection mode and the trash view, the header offers the
                        // organization sheet instead.
                        IconButton(onClick = { showOrganization = true }) {
                            Icon(Icons.Default.Settings, contentDescription = "集目与标签")
                        }
                    }
                },
            )
            // The chips sit between the header and the list in both layouts. The last chip opens
            // the same filter sheet that showFilterSheet draws below.
            ContentActiveFilters(state, viewModel, onOpenFilters = { showFilterSheet = true })
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // The empty message waits until refreshing ends, so a list that is empty only
                // because it is still loading shows the list instead. The message is chosen in
                // order: trash first, then any filter or search, then the section kind.
                if (state.content.isEmpty() && !state.contentRefreshing) {
                    EmptyPane(
                        when {
                            state.trashOnly -> "回收站为空"
                            hasFilter -> "没有匹配的内容"
                            kind == ContentKind.CLIP -> "还没有剪藏"
                            kind == ContentKind.NOTE -> "还没有笔记"
                            else -> "还没有内容"
                        },
                        Modifier.fillMaxSize(),
                    )
                } else if (twoPane) {
                    // The two-pane list has no pull to refresh and a fixed 24 dp bottom padding,
                    // and it reads everything from the state instead of taking ContentList's
                    // parameters.
                    ContentSectionPaneList(state, viewModel, onOpen, onToggleStar, onLongPress, contentListState)
                } else {
                    // In one pane the bottom padding is 132 dp, or 24 dp in medium landscape,
                    // which leaves extra space below the last card.
                    ContentList(
                        items = state.content,
                        query = state.query,
                        isRefreshing = state.contentRefreshing,
                        selectionMode = state.selectionMode,
                        loadingMoreContent = state.loadingMoreContent,
                        onOpen = onOpen,
                        onToggleStar = onToggleStar,
                        onLongPress = onLongPress,
                        onLoadMore = viewModel::loadMoreContent,
                        canLoadMore = state.contentHasMore,
                        selectedIds = state.selectedIds,
                        hasFilter = hasFilter,
                        listState = contentListState,
                        contentPadding = PaddingValues(top = 4.dp, bottom = if (mediumLandscape) 24.dp else 132.dp),
                        modifier = Modifier.fillMaxSize(),
                        onRefresh = remember(viewModel) { ContentSectionRefresh(viewModel) },
                    )
                }
                // The add button floats over the list only in the clips section. It is hidden in
                // selection mode, when the header menu holds the actions.
                if (state.section == MainSection.CLIPS && !state.selectionMode) {
                    FloatingActionButton(
                        onClick = remember(viewModel) { ContentSectionOpenClipDialog(viewModel) },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
                    ) {
                        Icon(Icons.Default.Add, contentDescription = "剪藏网页")
                    }
                }
            }
        }
    }

    // The list pane is fixed at 400 dp and the detail takes the rest of the width. The detail is
    // editable only for notes, and it has no back button because the list stays visible.
    if (twoPane) {
        Row(Modifier.fillMaxSize()) {
            listPane(Modifier.width(400.dp).fillMaxHeight())
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.52f)),
            ) {
                // selectedContent is read into a local so the null check smart-casts it for
                // ContentDetail.
                val selected = state.selectedContent
                if (selected != null) {
                    ContentDetail(selected, viewModel, editable = selected.kind == ContentKind.NOTE, showBack = false, compactTopBar = true, searchQuery = state.query)
                } else {
                    EmptyPane("选择一条内容阅读", Modifier.fillMaxSize())
                }
            }
        }
    } else {
        // In one pane an open item covers the list; the list keeps its scroll state for the return.
        val selected = state.selectedContent
        if (selected != null) {
            // Here the detail shows its back button, because the list is off screen while an item
            // is open.
            ContentDetail(selected, viewModel, editable = selected.kind == ContentKind.NOTE, showBack = true, searchQuery = state.query)
        } else {
            listPane(Modifier.fillMaxSize())
        }
    }

    // Applying passes the current query along, so the search is kept while the other filters
    // change.
    if (showFilterSheet) {
        ContentFilterSheet(
            state = state,
            onDismiss = { showFilterSheet = false },
            onApply = { category, tag, starred, sort ->
                showFilterSheet = false
                viewModel.applyContentFilters(state.query, category, tag, starred, sort)
            },
        )
    }
    // The collection picker can also switch to the trash: onOpenTrash calls openCollection with
    // trashOnly = true instead of a category.
    if (showCollectionPicker) {
        CollectionPickerSheet(
            state = state,
            viewModel = viewModel,
            sort = state.contentSort,
            onSort = viewModel::setContentSort,
            onDismiss = { showCollectionPicker = false },
            onSelect = { category, starred ->
                showCollectionPicker = false
                viewModel.openCollection(category, starred)
            },
            onOpenTrash = {
                showCollectionPicker = false
                viewModel.openCollection(trashOnly = true)
            },
        )
    }
    // onTitleClick sets this flag only when kind is non-null. The second check also smart-casts
    // kind for the sheet and for setContentAssignmentFilter.
    if (showAssignmentPicker && kind != null) {
        ContentAssignmentPickerSheet(
            kind = kind,
            selected = state.assignmentFilter,
            sort = state.contentSort,
            counts = state.collectionCounts,
            onDismiss = { showAssignmentPicker = false },
            onSelect = { filter ->
                showAssignmentPicker = false
                viewModel.setContentAssignmentFilter(kind, filter)
            },
            onSort = viewModel::setContentSort,
        )
    }
    if (showOrganization) {
        OrganizationSheet(state, viewModel, onDismiss = { showOrganization = false })
    }
    // Picking an existing category and creating a new one both close the dialog before calling the
    // view model.
    if (showBatchCategory) {
        BatchCategoryDialog(
            categories = state.availableCategories,
            onDismiss = { showBatchCategory = false },
            onPick = { category -> showBatchCategory = false; viewModel.batchMove(category) },
            onCreateAndMove = { category -> showBatchCategory = false; viewModel.batchMoveToNewCategory(category) },
        )
    }
    // The tags chosen in the dialog go to batchAddTags after the dialog closes.
    if (showBatchTags) {
        BatchTagDialog(
            tags = state.availableTags,
            onDismiss = { showBatchTags = false },
            onApply = { tags -> showBatchTags = false; viewModel.batchAddTags(tags) },
        )
    }
    // Both confirmation dialogs give the confirm action destructive styling and clear their flag
    // before acting.
    if (confirmEmptyTrash) {
        MojiAlertDialog(
            onDismissRequest = { confirmEmptyTrash = false },
            title = { Text("清空回收站") },
            text = { Text("回收站中的内容会被永久删除。") },
            confirmButton = {
                MojiDialogTextAction(text = "清空", destructive = true, onClick = { confirmEmptyTrash = false; viewModel.emptyTrash() })
            },
            dismissButton = { MojiDialogTextAction(text = "取消", muted = true, onClick = { confirmEmptyTrash = false }) },
        )
    }
    // The message counts selectedIds, while the action below chooses the single-item path by
    // selectedItems, which holds only loaded items.
    if (confirmPermanentDelete) {
        MojiAlertDialog(
            onDismissRequest = { confirmPermanentDelete = false },
            title = { Text("永久删除") },
            text = { Text("选中的 ${state.selectedIds.size} 项会被永久删除。") },
            confirmButton = {
                MojiDialogTextAction(text = "删除", destructive = true, onClick = {
                    confirmPermanentDelete = false
                    if (selectedItems.size == 1) {
                        // This is the same split as delete and restore: one item goes through
                        // permanentlyDeleteContent followed by clearSelection, and more go through
                        // batchPermanentlyDelete.
                        viewModel.permanentlyDeleteContent(selectedItems.first())
                        viewModel.clearSelection()
                    } else {
                        viewModel.batchPermanentlyDelete()
                    }
                })
            },
            dismissButton = { MojiDialogTextAction(text = "取消", muted = true, onClick = { confirmPermanentDelete = false }) },
        )
    }
}

/**
 * The applied filters as removable chips: the kind of the collections, the category, the tag and
 * the star; the last chip opens the full filter sheet.
 */
@Composable
private fun ContentActiveFilters(state: MojiUiState, viewModel: MojiViewModel, onOpenFilters: () -> Unit) {
    // The chips share one Row without scrolling, in a fixed order: the kind chips, then category,
    // tag and star, then the filter opener.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The kind chips appear only in the collections section outside the trash. Tapping one
        // sets the kind, with null meaning all kinds.
        if (state.section == MainSection.COLLECTIONS && !state.trashOnly) {
            CompactFilterChip("全部", state.contentKind == null, onClick = { viewModel.setContentKind(null) })
            CompactFilterChip("剪藏", state.contentKind == ContentKind.CLIP, onClick = { viewModel.setContentKind(ContentKind.CLIP) })
            CompactFilterChip("笔记", state.contentKind == ContentKind.NOTE, onClick = { viewModel.setContentKind(ContentKind.NOTE) })
        }
        // An empty category is a filter of its own and gets the fixed label for it. Tapping any of
        // these removable chips sets that one filter back to null or false.
        state.categoryFilter?.let { category ->
            CompactFilterChip(if (category.isEmpty()) "未归集 ×" else "$category ×", true, onClick = { viewModel.setCategoryFilter(null) })
        }
        state.tagFilter?.let { tag ->
            CompactFilterChip("#$tag ×", true, onClick = { viewModel.setTagFilter(null) })
        }
        // In the trash view the star chip is hidden even while starredOnly is set.
        if (state.starredOnly && !state.trashOnly) {
            CompactFilterChip("收藏 ×", true, onClick = { viewModel.setStarredOnly(false) })
        }
        // The opener chip is never shown as selected.
        CompactFilterChip("筛选", false, onClick = onOpenFilters)
    }
}

/**
 * The list of a library section: pull to refresh, the cards, and a load-more row while more pages
 * exist.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ContentList(
    items: List<ContentItem>,
    query: String,
    isRefreshing: Boolean,
    selectionMode: Boolean,
    loadingMoreContent: Boolean,
    onOpen: (ContentItem) -> Unit,
    onToggleStar: (ContentItem) -> Unit,
    onLongPress: (ContentItem) -> Unit,
    onLoadMore: () -> Unit,
    canLoadMore: Boolean,
    selectedIds: Set<String>,
    hasFilter: Boolean,
    listState: LazyListState,
    contentPadding: PaddingValues,
    modifier: Modifier,
    onRefresh: () -> Unit = {},
) {
    // Pull to refresh is for the plain list; a filtered or searched list reloads by its filter.
    PullToRefreshBox(isRefreshing = isRefreshing && !hasFilter, onRefresh = onRefresh, modifier = modifier) {
        // The row builder is created outside the LazyColumn and called with the list scope inside
        // it, so the LazyColumn's content lambda only forwards the scope.
        val rows = ContentSectionRows(
            items, isRefreshing, query, onOpen, onToggleStar, onLongPress,
            selectionMode, selectedIds, loadingMoreContent, onLoadMore, canLoadMore,
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Passing this gives contentSectionLazyList the LazyListScope it adds the item rows
            // and the load-more row to.
            rows(this)
        }
    }
}

/** The rows of the section list, keyed by item id. */
internal fun contentSectionLazyList(
    items: List<ContentItem>,
    isRefreshing: Boolean,
    query: String,
    onOpen: (ContentItem) -> Unit,
    onToggleStar: (ContentItem) -> Unit,
    onLongPress: (ContentItem) -> Unit,
    selectionMode: Boolean,
    selectedIds: Set<String>,
    loadingMoreContent: Boolean,
    onLoadMore: () -> Unit,
    canLoadMore: Boolean,
    listScope: LazyListScope,
) {
    // Keys come from ContentListKeyFunction with ContentItemIdSelector. Keyed rows keep their
    // scroll position and row state with the same item as the list changes. Every row gets false
    // as its last argument.
    listScope.items(
        count = items.size,
        key = ContentListKeyFunction(ContentItemIdSelector, items),
        contentType = ContentListContentTypeFunction(ContentListNoContentType, items),
    ) { index ->
        ContentListItem(items, index, query, onOpen, onToggleStar, onLongPress, selectionMode, selectedIds, false)
    }
    // No load-more row while the first page is still coming.
    if (canLoadMore && !isRefreshing) {
        // The load-move row has a fixed key, so it keeps its identity as pages are appended above
        // it.
        listScope.item(key = "load-more") {
            ContentListLoadMoreItem(items, query, onLoadMore, loadingMoreContent)
        }
    }
}

/**
 * The list beside the reader in two-pane layout: the same cards, read straight from the state.
 */
@Composable
private fun ContentSectionPaneList(
    state: MojiUiState,
    viewModel: MojiViewModel,
    onOpen: (ContentItem) -> Unit,
    onToggleStar: (ContentItem) -> Unit,
    onLongPress: (ContentItem) -> Unit,
    listState: LazyListState,
) {
    // items is read once, so the count, the keys and the row content all index into the same list.
    val items = state.content
    val itemContent = ContentListItemContent(items, state, onOpen, onToggleStar, onLongPress)
    val loadMore = ContentSectionLoadMoreItem(state, viewModel::loadMoreContent)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // This list uses ContentPaneListKey and ContentPaneListContentType rather than the
        // one-pane helpers, with the same id selector.
        items(
            count = items.size,
            key = ContentPaneListKey(ContentItemIdSelector, items),
            contentType = ContentPaneListContentType(ContentListItemsNullType, items),
        ) { index -> itemContent(this, index) }
        // This follows the same rule as contentSectionLazyList: the load-more row appears only
        // while more pages exist and no refresh is running.
        if (state.contentHasMore && !state.contentRefreshing) {
            item(key = "load-more") { loadMore(this) }
        }
    }
}
