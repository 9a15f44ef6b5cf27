/*
 * Builds the note top bar's title area and its search button from shared state holders. The title
 * composables build helper objects from these holders and invoke them right away. The toggle
 * resets the query, match count and index and clears highlights before it shows the find bar, so
 * the bar and its close action share the same holders and stay in step.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The title island of the note top bar: the title, or the find bar while searching. */
@Composable
internal fun NoteTopBarTitle(
    isEditing: Boolean,
    title: MutableState<String>,
    showNoteSearch: MutableState<Boolean>,
    noteSearchText: MutableState<String>,
    noteSearchIndex: MutableIntState,
    noteSearchMatches: MutableIntState,
    controller: NoteEditorController,
) {
    // Builds EditableNoteDetailTitleContent from the holders and invokes it at once within this
    // composition.
    EditableNoteDetailTitleContent(isEditing, title, showNoteSearch, noteSearchText, noteSearchIndex, noteSearchMatches, controller)()
}

/** Title or find bar, by showNoteSearch. */
@Composable
internal fun NoteTitleSearchContent(
    noteSearchText: MutableState<String>,
    noteSearchIndex: MutableIntState,
    noteSearchMatches: MutableIntState,
    controller: NoteEditorController,
    showNoteSearch: MutableState<Boolean>,
    titleState: MutableState<String>,
) {
    // Reading showNoteSearch.value here makes this recompose when search opens or closes;
    // titleState is passed on as the bar's title.
    NoteTitleSearchBar(noteSearchText, noteSearchIndex, noteSearchMatches, controller, showNoteSearch, titleState)(showNoteSearch.value)
}

/** Opens in-note search, starting from an empty query with no highlights. */
@Composable
internal fun NoteSearchToggle(
    noteSearchText: MutableState<String>,
    noteSearchMatches: MutableIntState,
    noteSearchIndex: MutableIntState,
    controller: NoteEditorController,
    showNoteSearch: MutableState<Boolean>,
) {
    // A 40 dp circular island, the same as the other top bar buttons.
    MojiTopBarIsland(
        modifier = Modifier.size(40.dp),
        shape = CircleShape,
        onClickLabel = "搜索笔记",
        onClick = {
            noteSearchText.value = ""
            noteSearchMatches.intValue = 0
            noteSearchIndex.intValue = 0
            controller.clearFind()
            showNoteSearch.value = true
        },
    ) {
        // The description matches onClickLabel, so accessibility services read the same label.
        Icon(Icons.Default.Search, contentDescription = "搜索笔记")
    }
}
