/*
 * Builds the title panel of a section as a tab row over a fixed-height horizontal pager whose
 * pages depend on the section. Choosing a scope, category, tag or sort calls onDismiss and then a
 * view model or config callback, while create, rename and delete only write targets into
 * MutableState values held by the panel. NavigationDialogs reads those same state values and shows
 * the matching dialog, which then calls the view model. The row composables at the end draw every
 * page, and a quick notes panel needs a non-null QuickNotesNavigationConfig.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.CollectionsBookmark
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorralin.moji.ContentAssignmentFilter
import com.dorralin.moji.MainSection
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentSort
import com.dorralin.moji.defaultContentKind
import kotlinx.coroutines.launch

/**
 * The title menu of a section: pages chosen by a tab row. Quick notes: view, tags, sort. The
 * collections: view, categories, tags, sort. Clips and notes: view, sort. Every choice closes the
 * panel first, then applies. Creating, renaming and deleting categories and tags only record a
 * target here; the dialogs below act on it.
 */
@Composable
fun ContentNavigationPanel(
    state: MojiUiState,
    section: MainSection,
    viewModel: MojiViewModel,
    onDismiss: () -> Unit,
    quickNotesNavigation: QuickNotesNavigationConfig? = null,
) {
    // Any section that is neither quick notes nor collections takes the two-page layout in the
    // else branch.
    val quickNotesMode = section == MainSection.QUICK_NOTES
    val collectionMode = section == MainSection.COLLECTIONS
    // The label list sets the pager's page count, so it decides which indexes the when block below
    // can receive: 3 for quick notes, 4 for collections, 2 otherwise.
    val labels = when {
        quickNotesMode -> listOf("视图", "标签", "排序")
        collectionMode -> listOf("视图", "集目", "标签", "排序")
        else -> listOf("视图", "排序")
    }
    val quickNoteTagPage = 1
    // Quick notes keep their own sort value, and the sort page must highlight the one that matches
    // the section.
    val selectedSort = if (quickNotesMode) state.quickNoteSort else state.contentSort
    // MANUAL is dropped only in quick notes mode, so every other section lists all ContentSort
    // entries.
    val sortOptions = ContentSort.entries.filter { it != ContentSort.MANUAL || !quickNotesMode }
    // The category and tag pages share this one query, so text typed on one page is still applied
    // when the user swipes to the other.
    val optionQuery = remember { mutableStateOf("") }
    // Three states: null means no create dialog, true creates a category and false creates a tag.
    val createTarget = remember { mutableStateOf<Boolean?>(null) }
    val createValue = remember { mutableStateOf("") }
    // The name field is seeded with the current option name whenever a rename target is set.
    val editTarget = remember { mutableStateOf<CollectionEditTarget?>(null) }
    val editValue = remember { mutableStateOf("") }
    val deleteTarget = remember { mutableStateOf<CollectionEditTarget?>(null) }
    // The lambda reads labels.size, so the page count follows the section's label list.
    val pagerState = rememberPagerState(pageCount = { labels.size })
    val scope = rememberCoroutineScope()

    // The dialogs sit outside the pager, so they stay up whichever page is showing and depend only
    // on the target states.
    NavigationDialogs(viewModel, createTarget, createValue, editTarget, editValue, deleteTarget)

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Tapping a tab animates the pager, and the highlighted tab follows
        // pagerState.currentPage, so swiping also moves the highlight.
        FilterChoiceRow(labels, pagerState.currentPage) { page -> scope.launch { pagerState.animateScrollToPage(page) } }
        // The fixed height gives the fillMaxSize LazyColumns inside each page a bounded height
        // within this Column.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().height(320.dp)) { page ->
            when {
                // Branch order matters: the quick notes checks come first so that page 0 does not
                // fall through to NavigationViewPage. The else branch catches quick notes page 2,
                // collections page 3 and page 1 of other sections, and each of these is the sort
                // page.
                quickNotesMode && page == 0 -> {
                    // A quick notes panel must receive a config, or the !! throws here.
                    val config = quickNotesNavigation!!
                    // The panel closes before the filter is applied, as with every other choice.
                    NavigationQuickNotesViewPage(config) { filter ->
                        onDismiss()
                        config.onSelectFilter(filter)
                    }
                }
                // Toggling or clearing tags does not call onDismiss, so the panel stays open and
                // several tags can be picked in turn.
                quickNotesMode && page == quickNoteTagPage -> {
                    val config = quickNotesNavigation!!
                    NavigationQuickNoteTagPage(config.tags, config.selectedTags, config.onToggleTag, config.onClearTags)
                }
                // Page 0 of collections and of the other sections. The filter change is skipped
                // when defaultContentKind returns null for the current section.
                page == 0 -> NavigationViewPage(
                    state = state,
                    section = section,
                    onOpenCategories = { category, starredOnly, trashOnly ->
                        onDismiss()
                        viewModel.openCollection(category, starredOnly, trashOnly)
                    },
                    onFilterChanged = { filter ->
                        onDismiss()
                        defaultContentKind(state.section)?.let { kind -> viewModel.setContentAssignmentFilter(kind, filter) }
                    },
                )
                // Create clears any earlier draft name before the dialog opens, and selecting a
                // category opens the collection filtered to it.
                collectionMode && page == 1 -> NavigationCategoryPage(
                    options = state.availableCategories,
                    counts = state.collectionCounts.categories,
                    activeOption = state.categoryFilter,
                    query = optionQuery.value,
                    onQueryChange = { optionQuery.value = it },
                    onCreate = { createTarget.value = true; createValue.value = "" },
                    onSelect = { option -> onDismiss(); viewModel.openCollection(option) },
                    onEdit = { option -> editTarget.value = CollectionEditTarget(true, option); editValue.value = option },
                    onDelete = { option -> deleteTarget.value = CollectionEditTarget(true, option) },
                )
                collectionMode && page == 2 -> NavigationTagPage(
                    options = state.availableTags,
                    counts = state.collectionCounts.tags,
                    activeOption = state.tagFilter,
                    query = optionQuery.value,
                    onQueryChange = { optionQuery.value = it },
                    onCreate = { createTarget.value = false; createValue.value = "" },
                    onSelect = { option ->
                        onDismiss()
                        // Replaces only the tag filter; every other filter is passed through.
                        viewModel.applyContentFilters(state.query, state.categoryFilter, option, state.starredOnly, state.contentSort)
                    },
                    onEdit = { option -> editTarget.value = CollectionEditTarget(false, option); editValue.value = option },
                    onDelete = { option -> deleteTarget.value = CollectionEditTarget(false, option) },
                )
                else -> NavigationSortPage(selectedSort, sortOptions) { sort ->
                    onDismiss()
                    // Each mode sends the sort to its own setter, which mirrors how selectedSort
                    // is read above.
                    if (quickNotesMode) viewModel.setQuickNoteSort(sort) else viewModel.setContentSort(sort)
                }
            }
        }
    }
}

/**
 * Shows the create dialog when createTarget is set and hands rename and delete to
 * CollectionEditDialogs through the same state objects the panel writes.
 */
@Composable
private fun NavigationDialogs(
    viewModel: MojiViewModel,
    createTarget: MutableState<Boolean?>,
    createValue: MutableState<String>,
    editTarget: MutableState<CollectionEditTarget?>,
    editValue: MutableState<String>,
    deleteTarget: MutableState<CollectionEditTarget?>,
) {
    // The Boolean picks both the title and the create call. Confirm stays disabled while the name
    // is blank, and clearing the target closes the dialog after creating.
    createTarget.value?.let { category ->
        MojiAlertDialog(
            onDismissRequest = { createTarget.value = null },
            title = { Text(if (category) "新建集目" else "新建标签") },
            text = {
                MojiOutlinedTextField(value = createValue.value, onValueChange = { createValue.value = it }, label = { Text("名称") }, singleLine = true)
            },
            confirmButton = {
                MojiDialogTextAction(text = "创建", enabled = createValue.value.isNotBlank(), onClick = {
                    if (category) viewModel.createCategory(createValue.value) else viewModel.createTag(createValue.value)
                    createTarget.value = null
                })
            },
            dismissButton = { MojiDialogTextAction(text = "取消", secondary = true, onClick = { createTarget.value = null }) },
        )
    }
    // The rename and delete targets and the rename text are shared with the panel, so setting them
    // there is enough to open these dialogs.
    CollectionEditDialogs(viewModel, editTarget, editValue, deleteTarget)
}

@Composable
private fun NavigationQuickNotesViewPage(config: QuickNotesNavigationConfig, onSelectFilter: (QuickNoteFilter) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        NavigationScopeRow(NavigationChoice("全部小记", "", config.filter == QuickNoteFilter.ALL, Icons.Default.Inbox, config.totalCount) { onSelectFilter(QuickNoteFilter.ALL) })
        NavigationScopeRow(NavigationChoice("已删除", "", config.filter == QuickNoteFilter.DELETED, Icons.Default.Delete, config.deletedCount) { onSelectFilter(QuickNoteFilter.DELETED) })
    }
}

/**
 * Tag selection is a set: the all-tags row is selected only when selectedTags is empty and clears
 * them, while each tag row toggles its own membership.
 */
@Composable
private fun NavigationQuickNoteTagPage(
    tags: List<Pair<String, Int>>,
    selectedTags: List<String>,
    onToggleTag: (String) -> Unit,
    onClearTags: () -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize()) {
        item { NavigationOptionRow("全部标签", selectedTags.isEmpty(), Icons.Default.LocalOffer, onClearTags) }
        // Each tag gets its own item with no key, so rows are matched by position when the tag
        // list changes.
        tags.forEach { (tag, count) ->
            item { NavigationScopeRow(NavigationChoice("#$tag", "", tag in selectedTags, Icons.Default.LocalOffer, count) { onToggleTag(tag) }) }
        }
    }
}

/**
 * The scopes of a section. The collections: all, starred and the trash; clips and notes: all,
 * grouped and unassigned of their kind.
 */
@Composable
private fun NavigationViewPage(
    state: MojiUiState,
    section: MainSection,
    onOpenCategories: (String?, Boolean, Boolean) -> Unit,
    onFilterChanged: (ContentAssignmentFilter) -> Unit,
) {
    val counts = state.collectionCounts
    val kind = defaultContentKind(section)
    val choices = if (kind == null) {
        // All is selected only when starred, trash and category filters are all off. For example,
        // starredOnly = true leaves all unselected and selects the starred row.
        val all = !state.starredOnly && !state.trashOnly && state.categoryFilter == null
        listOf(
            NavigationChoice("全部内容", "", all, Icons.Default.Inbox, counts.total) { onOpenCategories(null, false, false) },
            NavigationChoice("收藏", "", state.starredOnly, Icons.Default.Star, counts.starred) { onOpenCategories(null, true, false) },
            NavigationChoice("回收站", "", state.trashOnly, Icons.Default.Delete, counts.trash) { onOpenCategories(null, false, true) },
        )
    } else {
        // For clips and notes, every count is taken for the section's content kind, and the
        // selected row follows state.assignmentFilter.
        listOf(
            NavigationChoice("全部", "", state.assignmentFilter == ContentAssignmentFilter.ALL, Icons.Default.Inbox, counts.total(kind)) { onFilterChanged(ContentAssignmentFilter.ALL) },
            NavigationChoice("已归集", "", state.assignmentFilter == ContentAssignmentFilter.GROUPED, Icons.Default.CollectionsBookmark, counts.grouped(kind)) { onFilterChanged(ContentAssignmentFilter.GROUPED) },
            NavigationChoice("未归集", "", state.assignmentFilter == ContentAssignmentFilter.UNASSIGNED, Icons.Default.Inbox, counts.unassigned(kind)) { onFilterChanged(ContentAssignmentFilter.UNASSIGNED) },
        )
    }
    // The item content is built once from choices and invoked per index with the lazy item scope
    // as receiver.
    val itemContent = NavigationMetricGridItem(choices)
    LazyColumn(Modifier.fillMaxSize()) {
        // These items have no key, unlike the managed and sort lists.
        items(
            count = choices.size,
            contentType = NavigationMetricGridContentType(NavigationManageListNullKey, choices),
        ) { index -> itemContent(this, index) }
    }
}

@Composable
private fun NavigationCategoryPage(
    options: List<String>,
    counts: Map<String, Int>,
    activeOption: String?,
    query: String,
    onQueryChange: (String) -> Unit,
    onCreate: () -> Unit,
    onSelect: (String) -> Unit,
    onEdit: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // Same managed list as the tag page. Only the noun used in the search and create labels and
    // the row icon differ.
    NavigationManageList("集目", Icons.Default.CollectionsBookmark, options, counts, activeOption, query, onQueryChange, onCreate, onSelect, onEdit, onDelete)
}

@Composable
private fun NavigationTagPage(
    options: List<String>,
    counts: Map<String, Int>,
    activeOption: String?,
    query: String,
    onQueryChange: (String) -> Unit,
    onCreate: () -> Unit,
    onSelect: (String) -> Unit,
    onEdit: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // Tags reuse the managed list, so searching, creating, renaming and deleting behave the same
    // as for categories.
    NavigationManageList("标签", Icons.Default.LocalOffer, options, counts, activeOption, query, onQueryChange, onCreate, onSelect, onEdit, onDelete)
}

/** Search field, a create row and one managed row per option matching the query. */
@Composable
private fun NavigationManageList(
    noun: String,
    icon: ImageVector,
    options: List<String>,
    counts: Map<String, Int>,
    activeOption: String?,
    query: String,
    onQueryChange: (String) -> Unit,
    onCreate: () -> Unit,
    onSelect: (String) -> Unit,
    onEdit: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // A blank query keeps every option. Otherwise the trimmed query must appear anywhere in the
    // name, ignoring case, so " work " matches "Homework". Options missing from counts show 0.
    val choices = options
        .filter { query.isBlank() || it.contains(query.trim(), ignoreCase = true) }
        .map { option ->
            NavigationChoice(
                label = option,
                description = "",
                selected = option == activeOption,
                icon = icon,
                count = counts[option] ?: 0,
                onEdit = { onEdit(option) },
                onDelete = { onDelete(option) },
            ) { onSelect(option) }
        }
    Column(Modifier.fillMaxSize()) {
        // The query is held by the caller, so this field only reports edits through onQueryChange.
        MojiOutlinedTextField(value = query, onValueChange = onQueryChange, modifier = Modifier.fillMaxWidth(), label = { Text("搜索$noun") }, singleLine = true)
        // The create row is never shown as selected, because it opens a dialog rather than
        // applying a filter.
        NavigationOptionRow("新建$noun", false, Icons.Default.Add, onCreate)
        // weight(1f) gives the list the height left below the search field and the create row
        // inside the fixed-height pager.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Keys are drawn from each choice's label, and the content type comes from the same
            // choice list by index.
            items(
                count = choices.size,
                key = NavigationManageListKeyItems({ it.label }, choices),
                contentType = NavigationManageListContentTypeItems(NavigationManageListNullKey, choices),
            ) { index -> NavigationManageRow(choices[index], Modifier.fillMaxWidth()) }
        }
    }
}

@Composable
private fun NavigationSortPage(selectedSort: ContentSort, options: List<ContentSort>, onSelect: (ContentSort) -> Unit) {
    // Sort choices carry no count, and the row matching the current sort is marked selected.
    val choices = options.map { sort ->
        NavigationChoice(contentSortLabel(sort), "", sort == selectedSort, Icons.Default.Sort) { onSelect(sort) }
    }
    // As on the view page, the item content is built once and called with the item scope and
    // index. Here the items also get keys from the labels.
    val itemContent = NavigationSortPageItem(choices)
    LazyColumn(Modifier.fillMaxSize()) {
        items(
            count = choices.size,
            key = NavigationSortPageKey({ it.label }, choices),
            contentType = NavigationSortPageContentType(NavigationSortPageNoKey, choices),
        ) { index -> itemContent(this, index) }
    }
}

/** A managed option: select by tap, rename and delete from its menu. */
@Composable
private fun NavigationManageRow(choice: NavigationChoice, modifier: Modifier = Modifier) {
    // Only managed rows pass onEdit and onDelete on to CollectionPickerRow. A missing count is
    // shown as 0.
    Box(modifier) {
        CollectionPickerRow(
            label = choice.label,
            count = choice.count ?: 0,
            selected = choice.selected,
            icon = choice.icon,
            onClick = choice.onClick,
            onEdit = choice.onEdit,
            onDelete = choice.onDelete,
        )
    }
}

/** A scope with its count. */
@Composable
internal fun NavigationScopeRow(choice: NavigationChoice, modifier: Modifier = Modifier) {
    // Scope rows pass no edit or delete handlers, so they only select.
    Box(modifier) {
        CollectionPickerRow(
            label = choice.label,
            count = choice.count ?: 0,
            selected = choice.selected,
            icon = choice.icon,
            onClick = choice.onClick,
        )
    }
}

/** A plain option with a tick when selected. */
@Composable
internal fun NavigationOptionRow(title: String, selected: Boolean, icon: ImageVector, onClick: () -> Unit) {
    // The whole row is clickable. A selected row gets a translucent primary container fill, and an
    // unselected one stays transparent.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(9.dp),
        color = if (selected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.58f) else Color.Transparent,
    ) {
        Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(12.dp))
            // weight(1f) makes the title take the width left over and ellipsize on one line, which
            // keeps the check icon at the end.
            Text(title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            // The check appears only for the selected row and has no content description.
            if (selected) Icon(Icons.Default.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        }
    }
}
