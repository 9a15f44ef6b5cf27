/*
 * Renders a note detail title area in one of two modes, chosen by isEditing when the object is
 * built. In editing mode it shows the title from titleState on one ellipsized line. Otherwise it
 * passes the search state holders, titleState and the controller to NoteTitleSearchContent inside
 * a Crossfade keyed on showNoteSearch. The state objects are shared with the caller, so changes
 * made elsewhere recompose this content.
 */
package com.dorralin.moji.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The class stores state holders rather than plain values, so invoke reads them during composition
 * and tracks their changes; isEditing is a plain Boolean, fixed for the life of the instance.
 */
internal class EditableNoteDetailTitleContent(private val isEditing: Boolean, private val titleState: MutableState<String>, private val showNoteSearch: MutableState<Boolean>, private val noteSearchText: MutableState<String>, private val noteSearchIndex: MutableIntState, private val noteSearchMatches: MutableIntState, private val controller: NoteEditorController) {
    @Composable
    operator fun invoke() {
        if (isEditing) {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) { 
                // A blank title, such as "" or "  ", is replaced by a fixed placeholder, so the
                // title line never renders empty.
                val s =
                    titleState.value.ifBlank { "新建笔记" }
                Text(
                    s,
                    Modifier.fillMaxWidth(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurface,
                    style =
                        MaterialTheme.typography.titleSmall.copy(
                            fontSize = 14.sp,
                            lineHeight = 18.sp,
                        ),
                )
            }
            // The early return keeps the editing branch from also composing the search content
            // below.
            return
        }
        // Whenever showNoteSearch changes, the content fades between its old and new state over
        // 180 ms.
        Crossfade(
            targetState = showNoteSearch.value,
            animationSpec = tween(180),
            label = "note-title-search-morph",
        ) { 
            NoteTitleSearchContent(
                noteSearchText = noteSearchText,
                noteSearchIndex = noteSearchIndex,
                noteSearchMatches = noteSearchMatches,
                controller = controller,
                showNoteSearch = showNoteSearch,
                titleState = titleState,
            )
        }
    }
}
