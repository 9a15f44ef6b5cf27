/*
 * Composes a single row of top bar controls below the status bar. The row holds an optional
 * circular back island, a weighted title island that takes the leftover width, and then either an
 * emphasized finish check while editing or a search toggle that animates away once search opens.
 * The title and search state is shared through MutableState handles read during composition, so a
 * write from the title island, the dialog or the search toggle recomposes this bar. A tap on the
 * title copies the current title into the dialog draft before the dialog is shown.
 */
package com.dorralin.moji.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Top bar of the note detail screen. It holds the title and search state handles and passes them
 * unchanged to NoteTopBarTitle and NoteSearchToggle; back and check run leaveEditor and finishEditing.
 */
internal class NoteDetailTopBar(
    private val noteTopBarHeight: Dp,
    private val showBack: Boolean,
    private val controller: NoteEditorController,
    private val title: MutableState<String>,
    private val titleDialogDraft: MutableState<String>,
    private val showTitleDialog: MutableState<Boolean>,
    private val isEditing: Boolean,
    private val showNoteSearch: MutableState<Boolean>,
    private val noteSearchText: MutableState<String>,
    private val noteSearchIndex: MutableIntState,
    private val noteSearchMatches: MutableIntState,
    private val leaveEditor: () -> Unit,
    private val finishEditing: () -> Unit,
) {
    /**
     * Must run inside a composition; it reads showNoteSearch.value several times, so opening or
     * closing search recomposes the title island's click handling and the toggle's visibility
     * together.
     */
    @Composable
    fun invoke() {
                // statusBarsPadding comes before height, so noteTopBarHeight is the content height
                // under the inset; for example, a 24dp inset and a 56dp bar give an 80dp row, with
                // 10dp side padding and 6dp gaps between islands.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .height(noteTopBarHeight)
                        .padding(horizontal = 10.dp, vertical = 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // showBack is fixed at construction; when it is false the title island starts
                    // right after the side padding and its weight lets it take that width.
                    if (showBack) {
                        // Back runs the editor's leaveEditor. The bar itself does no navigation.
                        MojiTopBarIsland(
                            modifier = Modifier.size(40.dp),
                            shape = CircleShape,
                            onClick = leaveEditor,
                        ) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                    // While note search is open the title island is not clickable.
                    MojiTopBarIsland(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp),
                        shape = RoundedCornerShape(16.dp),
                        onClickLabel = if (showNoteSearch.value) null else "\u67e5\u770b\u6216\u4fee\u6539\u5b8c\u6574\u6807\u9898",
                        onClick = if (showNoteSearch.value) {
                            // The label and the handler switch on the same read of showNoteSearch,
                            // so they are always both set or both null.
                            null
                        } else {
                            {
                                // The draft is seeded before the dialog is shown, so the dialog
                                // opens on the current title while title itself stays untouched.
                                titleDialogDraft.value = title.value
                                showTitleDialog.value = true
                            }
                        },
                    ) {
                        // The same state handles are passed through, so the title content reads
                        // and writes the state this bar and the search toggle use.
                        NoteTopBarTitle(
                            isEditing, title, showNoteSearch, noteSearchText,
                            noteSearchIndex, noteSearchMatches, controller
                        )
                    }
                    // isEditing is a plain Boolean fixed at construction. A change only shows once
                    // this bar is rebuilt.
                    if (isEditing) {
                        // The emphasized check ends editing through the editor's finishEditing.
                        MojiTopBarIsland(
                            modifier = Modifier.size(40.dp),
                            shape = CircleShape,
                            emphasized = true,
                            onClick = finishEditing,
                        ) {
                            Icon(Icons.Filled.Check, contentDescription = null)
                        }
                    } else {
                        // In this branch the toggle animates: it fades in over 150ms while
                        // widening over 180ms, and fades out over 100ms while narrowing over
                        // 160ms, so the weighted title island takes the freed width gradually.
                        AnimatedVisibility(
                            visible = !showNoteSearch.value,
                            enter = fadeIn(tween(150)) + expandHorizontally(tween(180)),
                            exit = fadeOut(tween(100)) + shrinkHorizontally(tween(160)),
                        ) {
                            // The toggle gets showNoteSearch along with the search handles; once
                            // that value becomes true, from any source, visible turns false and
                            // the toggle animates out.
                            NoteSearchToggle(
                                noteSearchText, noteSearchMatches, noteSearchIndex,
                                controller, showNoteSearch
                            )
                        }
                    }
                }
    }
}
