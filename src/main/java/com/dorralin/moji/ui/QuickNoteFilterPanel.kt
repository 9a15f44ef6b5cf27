/*
 * Builds the quick notes filter popup and its tag list. Sort and tag choices are held as drafts in
 * remembered states keyed on the incoming values, so new values from the caller replace any
 * unapplied draft. A two-page pager holds the sort page and the tag page, switched by the choice
 * row or by swiping. QuickNoteFilterPanelPageContent builds both pages from the draft holders.
 * Apply sends both drafts and closes the panel, while Clear only calls onClear.
 * QuickNoteTagOptionGrid lists the tags that match a query.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorralin.moji.data.ContentSort
import kotlinx.coroutines.launch

/** Quick notes sort only by these three orders. */
private val QuickNoteSortOptions = listOf(ContentSort.RECENT, ContentSort.UPDATED, ContentSort.OLDEST)

/**
 * The filter popup of the quick notes header: a sort page and a tag page chosen by the tab row.
 * Choices are drafts until Apply sends them together; Clear drops every quick-note filter at once.
 */
@Composable
internal fun QuickNoteFilterPanel(
    tagCounts: List<Pair<String, Int>>,
    selectedTags: List<String>,
    sort: ContentSort,
    onApply: (List<String>, ContentSort) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
    keyboardVisible: Boolean,
) {
    // Keyed on sort: if the caller passes a different sort, a new holder replaces the draft and an
    // unapplied choice is lost.
    val draftSort = remember(sort) { mutableStateOf(sort) }
    val draftTags = remember(selectedTags) { mutableStateOf(selectedTags) }
    // Not keyed, so the tag search text survives changes to sort or tags while the panel stays
    // composed.
    val optionQuery = remember { mutableStateOf("") }
    // Page 0 is sort and page 1 is tags, matching the order of the choice labels below.
    val pagerState = rememberPagerState(pageCount = { 2 })
    val scope = rememberCoroutineScope()
    // New draft holders or tag counts rebuild the page content; the sort options list is a
    // constant, so it is not a key.
    val pageContent = remember(draftSort, tagCounts, draftTags, optionQuery) {
        QuickNoteFilterPanelPageContent(draftSort, QuickNoteSortOptions, tagCounts, draftTags, optionQuery)
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // selectedIndex follows currentPage, so a swipe between pages also moves the selected
        // choice.
        FilterChoiceRow(
            choices = listOf("排序", "标签"),
            selectedIndex = pagerState.currentPage,
            onSelect = { page ->
                scope.launch {
                    // Index 0 goes to the sort page; any other index goes to the tag page.
                    if (page == 0) scrollQuickNoteToFirstPage(pagerState) else scrollQuickNoteToSecondPage(pagerState)
                }
            },
        )
        // While the keyboard is up (typing in the tag search) the pages get less room.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().heightIn(max = if (keyboardVisible) 180.dp else 300.dp),
        ) { page ->
            pageContent(this, page)
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted spacer pushes both buttons to the end of the row.
            Spacer(Modifier.weight(1f))
            // Clear does not call onDismiss, so the panel stays open.
            TextButton(onClick = onClear) { Text("清空") }
            // Apply sends the drafts, not the incoming values, and only then dismisses.
            Button(onClick = {
                onApply(draftTags.value, draftSort.value)
                onDismiss()
            }) { Text("应用", fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Every quick-note tag matching the query, with its count; several can be chosen at once.
 */
@Composable
internal fun QuickNoteTagOptionGrid(
    tags: List<Pair<String, Int>>,
    selected: List<String>,
    query: String,
    onQueryChange: (String) -> Unit,
    onToggle: (String) -> Unit,
    onClear: () -> Unit,
) {
    // The search field scrolls with the rows, so it moves off screen in a long list.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        MojiOutlinedTextField(value = query, onValueChange = onQueryChange, modifier = Modifier.fillMaxWidth(), label = { Text("搜索标签") }, singleLine = true)
        // The "全部" row is selected only when no tag is chosen; tapping it calls onClear.
        FilterOptionRow("全部", null, selected.isEmpty(), onClick = onClear)
        // A blank query shows every tag; otherwise the query is trimmed and matched as a
        // case-insensitive substring, so " Re " matches "reading". Rows keep the order of tags.
        tags.filter { (tag, _) -> query.isBlank() || tag.contains(query.trim(), ignoreCase = true) }.forEach { (tag, count) ->
            FilterOptionRow("#$tag", count, tag in selected, onClick = { onToggle(tag) })
        }
    }
}
