/*
 * Renders the note screen's top-bar content, either an in-note find bar or the note title. The
 * find bar is driven by shared states for the query text, the current match index and the match
 * count, together with the editor controller. Editing the query resets the index and either clears
 * the find or asks the controller to find every match. Next and previous both go through findNext,
 * and closing wipes all three states, clears the find and sets showNoteSearch to false. The caller
 * picks the mode through the searching argument.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorralin.moji.ui.components.DocumentSearchContent

/** Shows the in-note find bar while searching, otherwise the note title. */
internal class NoteTitleSearchBar(private val noteSearchText: MutableState<String>, private val noteSearchIndex: MutableIntState, private val noteSearchMatches: MutableIntState, private val controller: NoteEditorController, private val showNoteSearch: MutableState<Boolean>, private val title: MutableState<String>) {
    @Composable
    operator fun invoke(searching: Boolean) {
        if (searching) {
            // Reading the state values during composition subscribes this bar to them, so it
            // redraws when any of them changes.
            val query = noteSearchText.value
            val index = noteSearchIndex.intValue
            val matches = noteSearchMatches.intValue
            // Remembered against the state holders and the controller, so the lambda keeps its
            // identity across recompositions and is rebuilt only if one of them is replaced.
            val onQueryChange: (String) -> Unit = remember(noteSearchText, noteSearchIndex, noteSearchMatches, controller) {
                { value: String ->
                    noteSearchText.value = value
                    // Every new query restarts at the first match; for example, an index of 3 out
                    // of 7 goes back to 0.
                    noteSearchIndex.intValue = 0
                    // A blank query, including whitespace only, zeroes the match count and clears
                    // the controller's find instead of searching.
                    if (value.isBlank()) {
                        noteSearchMatches.intValue = 0
                        controller.clearFind()
                    } else {
                        // For a non-blank query, only the controller is called; this lambda leaves
                        // noteSearchMatches unchanged.
                        controller.findAll(value)
                    }
                }
            }
            // The findNext flag selects direction: true moves forward and false moves backward.
            val onFindNext: () -> Unit = remember(controller) {
                { controller.findNext(true) }
            }
            val onFindPrevious: () -> Unit = remember(controller) {
                { controller.findNext(false) }
            }
            // Resets every search state before hiding the bar, so the next time it opens it starts
            // from an empty query and zero matches.
            val onClose: () -> Unit = remember(noteSearchText, noteSearchMatches, noteSearchIndex, controller, showNoteSearch) {
                {
                    noteSearchText.value = ""
                    noteSearchMatches.intValue = 0
                    noteSearchIndex.intValue = 0
                    controller.clearFind()
                    showNoteSearch.value = false
                }
            }
            // The find bar fills the whole area and receives the remembered callbacks above.
            DocumentSearchContent(query, index, matches, onQueryChange, onFindNext, onFindPrevious, onClose, Modifier.fillMaxSize())
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Center
            ) {
                // A blank or whitespace-only title shows the fixed placeholder string instead, and
                // long titles are cut to a single line with an ellipsis.
                Text(
                    text = title.value.ifBlank { "\u65b0\u5efa\u7b14\u8bb0" },
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall.copy(fontSize = 14.sp, lineHeight = 18.sp)
                )
            }
        }
    }
}
