/*
 * Draws the body of a note-picker sheet: a heading, a search field bound to a caller-owned query
 * state, then either a spinner while loading or a scrolling list of items. Filtering and loading
 * are done elsewhere; this code only reads `filtered` and writes typed text back into `query`, so
 * the caller must rebuild `filtered` from `query` for the list to change. Tapping a row passes
 * that ContentItem to `onPick`.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dorralin.moji.data.ContentItem

/**
 * Holds the sheet's inputs so an instance can be called like a composable through `invoke`; the
 * `columnScope` argument is not used by the body.
 */
internal class NotePickerSheetContent(
    private val filtered: List<ContentItem>,
    private val onPick: (ContentItem) -> Unit,
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Copies the properties into locals, so the lambdas below capture these values rather than
        // `this`.
        val filtered = this.filtered
        val onPick = this.onPick
        val query = this.query
        val loading = this.loading
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = MojiTokens.sheetHorizontalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            MojiSheetTitle("选择笔记")
            MojiOutlinedTextField(
                value = query.value,
                onValueChange = { it: String -> query.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                enabled = !loading.value,
                label = { Text("搜索") },
                singleLine = true
            )
            // While loading, the spinner replaces the whole list, including the empty-list
            // message.
            if (loading.value) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .heightIn(min = 220.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 560.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    items(
                        filtered,
                        key = { it.id },
                    ) { note ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Hands over the whole item; closing the sheet afterwards is
                                    // left to the callback.
                                    onPick(
                                        note
                                    )
                                }
                                .padding(vertical = 12.dp)
                        ) {
                            Text(
                                text = if (note.title.isBlank()) "无标题笔记" else note.title,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Blank excerpts are skipped, so rows with and without excerpts differ
                            // in height.
                            if (!note.excerpt.isBlank()) {
                                Text(
                                    text = note.excerpt,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                        }
                        // A divider follows every row, the last one included.
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                    // Appended after zero rows, so the message shows only when nothing matches and
                    // loading is false.
                    if (filtered.isEmpty()) {
                        item { Text("没有笔记") }
                    }
                }
            }
        }
    }
}
