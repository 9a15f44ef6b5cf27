/*
 * Builds the library's filter and sort pickers in Compose. There are two pickers, a bottom sheet
 * and a paged popup panel, and each keeps draft copies of the category, tag, starred and sort
 * values from MojiUiState. Edits change only those drafts; the chosen values leave together
 * through onApply as (category, tag, starredOnly, sort). A null category or tag is what the All
 * choices pick, and an empty category is what the uncategorised choices pick. Sort labels and
 * icons are mapped from ContentSort in one place, the default sort option lists leave out MANUAL,
 * and the search-filtered category and tag lists are built from the row composables below.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.filled.Update
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.data.ContentSort

/**
 * Bottom-sheet version of the filter: edits go into local drafts, and onApply receives them only
 * when the Apply button is pressed; unlike ContentFilterPanel it does not call onDismiss after
 * applying, so closing the sheet is left to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ContentFilterSheet(
    state: MojiUiState,
    onDismiss: () -> Unit,
    onApply: (String?, String?, Boolean, ContentSort) -> Unit
) {
    // Each draft is keyed on its incoming value, so when the state's category, tag, starred flag
    // or sort changes, that one draft is recreated from it and any unapplied edit to it is
    // dropped.
    val categoryDraft = remember(state.categoryFilter) { mutableStateOf(state.categoryFilter) }
    val tagDraft = remember(state.tagFilter) { mutableStateOf(state.tagFilter) }
    val starredDraft = remember(state.starredOnly) { mutableStateOf(state.starredOnly) }
    val sortDraft = remember(state.contentSort) { mutableStateOf(state.contentSort) }
    // The keys are the MutableState holders, not their values, so this lambda is built once and
    // reads .value only when pressed, sending whatever the drafts hold at that moment.
    val apply = remember(onApply, categoryDraft, tagDraft, starredDraft, sortDraft) {
        {
            onApply(
                categoryDraft.value,
                tagDraft.value,
                starredDraft.value,
                sortDraft.value
            )
        }
    }
    // Restores the drafts to the defaults (no category, no tag, not starred, sort by last update)
    // without calling onApply, so nothing changes until Apply is pressed.
    val reset = remember(categoryDraft, tagDraft, starredDraft, sortDraft) {
        {
            categoryDraft.value = null
            tagDraft.value = null
            starredDraft.value = false
            sortDraft.value = ContentSort.UPDATED
        }
    }

    // skipPartiallyExpanded opens the sheet straight at full height instead of stopping at a
    // half-open state.
    MojiModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // The outer column is capped at 82% of the available height so the sheet never covers the
        // whole screen.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.82f)
                .navigationBarsPadding()
        ) {
            // weight(1f) gives the scrolling options whatever height remains, which keeps the
            // Cancel/Clear/Apply row below pinned and visible however many categories or tags
            // there are.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                MojiSheetTitle(title = "筛选", subtitle = "排序、集目与标签只作用于当前列表")
                Text("排序", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // MANUAL is never offered here, so if the current sort is MANUAL no sort chip
                    // appears selected until another one is picked.
                    ContentSort.entries
                        .filter { it != ContentSort.MANUAL }
                        .forEach { sort ->
                            CompactFilterChip(
                                label = contentSortLabel(sort),
                                selected = sortDraft.value == sort,
                                icon = null,
                                onClick = { sortDraft.value = sort }
                            )
                        }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Text("集目", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // The category draft has three kinds of value: null from this chip, the empty
                    // string from the uncategorised chip, or one of the available category names.
                    CompactFilterChip(
                        label = "全部",
                        selected = categoryDraft.value == null,
                        icon = null,
                        onClick = { categoryDraft.value = null }
                    )
                    // An empty category selects items without a category.
                    CompactFilterChip(
                        label = "未归集",
                        selected = categoryDraft.value == "",
                        icon = null,
                        onClick = { categoryDraft.value = "" }
                    )
                    // Selection is plain string equality, so a chip is highlighted only when the
                    // draft holds exactly that category name.
                    state.availableCategories.forEach { category ->
                        CompactFilterChip(
                            label = category,
                            selected = categoryDraft.value == category,
                            icon = null,
                            onClick = { categoryDraft.value = category }
                        )
                    }
                }
                Text("标签", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    CompactFilterChip(
                        label = "全部",
                        selected = tagDraft.value == null,
                        icon = null,
                        onClick = { tagDraft.value = null }
                    )
                    // The chip shows the tag with a leading #, but the draft stores the bare tag,
                    // so onApply gets "work" for a chip labelled "#work".
                    state.availableTags.forEach { tag ->
                        CompactFilterChip(
                            label = "#$tag",
                            selected = tagDraft.value == tag,
                            icon = null,
                            onClick = { tagDraft.value = tag }
                        )
                    }
                }
                CompactFilterChip(
                    label = "仅看收藏",
                    selected = starredDraft.value,
                    icon = Icons.Default.Star,
                    onClick = { starredDraft.value = !starredDraft.value }
                )
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel only calls onDismiss, so drafts edited since opening never reach onApply.
                TextButton(onClick = onDismiss) { Text("取消") }
                TextButton(onClick = reset) { Text("清空") }
                Spacer(Modifier.weight(1f))
                // Apply forwards the drafts through onApply; the sheet stays on screen unless the
                // caller removes it.
                Button(
                    onClick = apply,
                    modifier = Modifier.height(44.dp),
                    shape = RoundedCornerShape(12.dp),
                    contentPadding = PaddingValues(horizontal = 22.dp)
                ) {
                    Text("应用", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Stateless sort picker: highlighting follows the caller's selected value, and each tap calls
 * onSelect at once with no draft or Apply step. Callers may pass options that include MANUAL.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ContentSortChips(
    selected: ContentSort,
    onSelect: (ContentSort) -> Unit,
    options: List<ContentSort> = ContentSort.entries.filter { it != ContentSort.MANUAL }
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("排序", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            options.forEach { option ->
                CompactFilterChip(
                    label = contentSortLabel(option),
                    selected = selected == option,
                    icon = null,
                    emphasized = true,
                    onClick = { onSelect(option) }
                )
            }
        }
    }
}

/**
 * The when covers every ContentSort entry with no else branch, so adding an entry to the enum
 * stops this from compiling until it gets a label.
 */
internal fun contentSortLabel(sort: ContentSort): String = when (sort) {
    ContentSort.UPDATED -> "最近修改"
    ContentSort.RECENT -> "最新创建"
    ContentSort.OLDEST -> "最早创建"
    ContentSort.TITLE -> "标题"
    ContentSort.STARRED -> "收藏优先"
    ContentSort.MANUAL -> "手动顺序"
}

/**
 * The filter popup of the library header: three pages (sort, category, tag) chosen by the tab row,
 * a starred toggle, and Apply, which sends every choice at once; nothing applies before that.
 */
@Composable
internal fun ContentFilterPanel(
    state: MojiUiState,
    onApply: (String?, String?, Boolean, ContentSort) -> Unit,
    onDismiss: () -> Unit,
    showApplyAction: Boolean,
) {
    // Same keyed-draft pattern as the sheet: a change to any incoming filter value resets only
    // that draft.
    val sortState = remember(state.contentSort) { mutableStateOf(state.contentSort) }
    val categoryState = remember(state.categoryFilter) { mutableStateOf(state.categoryFilter) }
    val tagState = remember(state.tagFilter) { mutableStateOf(state.tagFilter) }
    val starredState = remember(state.starredOnly) { mutableStateOf(state.starredOnly) }
    // The search text is remembered without keys, so it starts empty each time the panel enters
    // composition and is not reset when the filters change.
    val optionQueryState = remember { mutableStateOf("") }
    // Three pages, one per tab label passed to FilterChoiceRow below, in the same order: sort,
    // category, tag.
    val pagerState = rememberPagerState(pageCount = { 3 })
    val scope = rememberCoroutineScope()
    // state is one of the keys, so the page content is rebuilt whenever the UI state changes, and
    // the category total it is handed stays current.
    val pageContent = remember(sortState, state, categoryState, tagState, optionQueryState) {
        ContentFilterPagerContent(sortState, state, state.collectionCounts.total, categoryState, tagState, optionQueryState)
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The highlighted tab follows pagerState.currentPage, so swiping also moves the highlight;
        // a tap starts the page scroll in the composition's coroutine scope because it comes from
        // a click callback.
        FilterChoiceRow(
            choices = listOf("排序", "集目", "标签"),
            selectedIndex = pagerState.currentPage,
            onSelect = { page -> scope.launch { scrollContentFilterToPage(pagerState, page) } },
        )
        // The pager is 180 dp tall when showApplyAction is true and 300 dp otherwise; within this
        // function the flag changes only this height.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().height(if (showApplyAction) 180.dp else 300.dp)) { page ->
            pageContent(this, page)
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CompactFilterChip(
                label = "仅看收藏",
                selected = starredState.value,
                icon = Icons.Default.Star,
                onClick = { starredState.value = !starredState.value },
            )
            Spacer(Modifier.weight(1f))
            // Same defaults as the sheet's reset, set only on the drafts, so Apply is still needed
            // for them to take effect.
            TextButton(onClick = {
                sortState.value = ContentSort.UPDATED
                categoryState.value = null
                tagState.value = null
                starredState.value = false
            }) { Text("清空") }
            // onApply runs before onDismiss, so the drafts are read and sent while the panel is
            // still composed.
            Button(onClick = {
                    onApply(categoryState.value, tagState.value, starredState.value, sortState.value)
                    onDismiss()
            }) { Text("应用", fontWeight = FontWeight.Bold) }
        }
    }
}

/** A row of page tabs; the selected one is filled. */
@Composable
internal fun FilterChoiceRow(
    choices: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    // The tapped position is reported, not the label; if selectedIndex is outside the list, no tab
    // is filled.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        choices.forEachIndexed { index, choice ->
            CompactFilterChip(label = choice, selected = index == selectedIndex, onClick = { onSelect(index) })
        }
    }
}

/** One choosable option with its count; the selected one is tinted and ticked. */
@Composable
internal fun FilterOptionRow(
    label: String,
    count: Int? = null,
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector? = null,
) {
    // The whole row is the click target; when not selected it has a transparent background and
    // looks like plain text.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.58f) else Color.Transparent,
    ) {
        Row(
            Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(10.dp))
            }
            // weight(1f) lets the label take the leftover width and cut off with an ellipsis,
            // which keeps the count and tick aligned at the right edge.
            Text(label, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            // Only null hides the count; a count of 0 is still shown as "0".
            if (count != null) {
                Text("$count", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
            if (selected) {
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Default.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/**
 * Sort picker as a lazy list with one item per entry in options; taps go straight to onSelected
 * with no draft step.
 */
@Composable
internal fun SortOptionGrid(
    selectedSort: ContentSort,
    onSelected: (ContentSort) -> Unit,
    options: List<ContentSort> = ContentSort.entries.filter { it != ContentSort.MANUAL },
) {
    val itemContent = SortOptionGridItemContent(options, selectedSort, onSelected)
    LazyColumn(Modifier.fillMaxSize()) {
        items(
            count = options.size,
            key = SortOptionGridItemKey({ it }, options),
            contentType = SortOptionGridItemContentType(SortOptionGridNullKey, options),
        ) { index -> itemContent(this, index) }
    }
}

/**
 * Delegates to contentSortLabel so the grid and the chips always show the same wording for a sort.
 */
internal fun ContentSort.filterSortLabel(): String = contentSortLabel(this)

/**
 * Exhaustive like contentSortLabel: a new ContentSort entry must be given an icon here too before
 * this compiles.
 */
internal fun ContentSort.filterSortIcon(): ImageVector = when (this) {
    ContentSort.UPDATED -> Icons.Default.Update
    ContentSort.RECENT -> Icons.Default.Schedule
    ContentSort.OLDEST -> Icons.Default.History
    ContentSort.TITLE -> Icons.Default.SortByAlpha
    ContentSort.STARRED -> Icons.Default.Star
    ContentSort.MANUAL -> Icons.Default.DragHandle
}

/** A choice with its icon, description and count; the selected one is tinted and ticked. */
@Composable
internal fun FilterChoiceRow(item: FilterChoice, modifier: Modifier = Modifier) {
    // An overload of the tab row's name that takes a FilterChoice instead; the caller's modifier
    // goes on the outer Box while the inner row still fills the width.
    Box(modifier) {
        FilterOptionRow(label = item.label, count = item.count, selected = item.selected, onClick = item.onClick, icon = item.icon)
    }
}

/** The choices as a lazy list (no keys: labels may repeat across kinds). */
@Composable
private fun FilterChoiceList(choices: List<FilterChoice>, modifier: Modifier) {
    // With no keys, each lazy item is identified by its position, so when the query narrows the
    // list the remaining rows move into earlier slots.
    val itemContent = FilterChoiceItem(choices)
    LazyColumn(modifier) {
        items(
            count = choices.size,
            contentType = FilterChoiceGridContentType(FilterChoiceGridDefaultKey, choices),
        ) { index -> itemContent(this, index) }
    }
}

/**
 * All, uncategorised (the empty category) and every category matching the query.
 */
@Composable
internal fun CategoryOptionGrid(
    categories: List<String>,
    categoryCounts: Map<String, Int>,
    total: Int,
    uncategorizedCount: Int,
    selected: String?,
    query: String,
    onQueryChange: (String) -> Unit,
    onSelected: (String?) -> Unit,
) {
    // The All and uncategorised rows are always listed first, whatever the query. Categories match
    // on the trimmed query, ignoring case, and a blank query keeps all of them. For example " wo "
    // becomes "wo" and matches both "Work" and "homework". A category missing from categoryCounts
    // shows 0.
    val choices = listOf(
        FilterChoice("全部", "", selected == null, Icons.Default.Inbox, total) { onSelected(null) },
        FilterChoice("未归集", "", selected == "", Icons.Default.Inbox, uncategorizedCount) { onSelected("") },
    ) + categories.filter { query.isBlank() || it.contains(query.trim(), ignoreCase = true) }.map { category ->
        FilterChoice(category, "", selected == category, Icons.Default.Folder, categoryCounts[category] ?: 0) { onSelected(category) }
    }
    // The search field keeps its natural height and the list takes the rest through weight(1f), so
    // inside the fixed-height pager page only the list scrolls.
    Column(Modifier.fillMaxSize()) {
        MojiOutlinedTextField(value = query, onValueChange = onQueryChange, modifier = Modifier.fillMaxWidth(), label = { Text("搜索集目") }, singleLine = true)
        FilterChoiceList(choices, Modifier.fillMaxWidth().weight(1f))
    }
}

@Composable
internal fun TagOptionGrid(
    tags: List<String>,
    tagCounts: Map<String, Int>,
    total: Int,
    selectedTag: String?,
    query: String,
    onQueryChange: (String) -> Unit,
    onSelected: (String?) -> Unit,
) {
    // Built like the category list, but there is no uncategorised row. The query is matched
    // against the bare tag, not the "#"-prefixed label, so typing "#work" finds nothing while
    // "work" finds it.
    val choices = listOf(
        FilterChoice("全部", "", selectedTag == null, Icons.Default.LocalOffer, total) { onSelected(null) },
    ) + tags.filter { query.isBlank() || it.contains(query.trim(), ignoreCase = true) }.map { tag ->
        FilterChoice("#$tag", "", selectedTag == tag, Icons.Default.LocalOffer, tagCounts[tag] ?: 0) { onSelected(tag) }
    }
    // Same layout as the category page: the search field on top and the list filling the remaining
    // height.
    Column(Modifier.fillMaxSize()) {
        MojiOutlinedTextField(value = query, onValueChange = onQueryChange, modifier = Modifier.fillMaxWidth(), label = { Text("搜索标签") }, singleLine = true)
        FilterChoiceList(choices, Modifier.fillMaxWidth().weight(1f))
    }
}

