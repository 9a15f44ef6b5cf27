/*
 * Draws a circular 40 dp search button inside a row. Tapping it clears any earlier find state and
 * then sets showNoteSearch, which opens the note search. The text, match count and match index are
 * zeroed and controller.clearFind runs before the flag is set, so the search opens without
 * leftover results. The state holders are shared with the caller, so the reset is visible wherever
 * they are read.
 */
package com.dorralin.moji.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

internal class SearchBackButtonContent(private val noteSearchText: MutableState<String>, private val noteSearchMatches: MutableIntState, private val noteSearchIndex: MutableIntState, private val controller: NoteEditorController, private val showNoteSearch: MutableState<Boolean>) {
    /**
     * Because invoke is an extension on AnimatedVisibilityScope, it can only be called with that
     * scope as the receiver, as inside an AnimatedVisibility content block.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val circleShape: Shape = CircleShape
            // Resets the search state and opens the note search
            val onClick = 
                {
                    noteSearchText.value = ""
                    noteSearchMatches.intValue = 0
                    noteSearchIndex.intValue = 0
                    controller.clearFind()
                    showNoteSearch.value = true
                }
            
            // MojiTopBarIsland gets the circle shape and the reset handler; the icon has no
            // content description.
            MojiTopBarIsland(
                modifier = Modifier.size(40.dp),
                shape = circleShape,
                onClick = onClick,
                content = { Icon(Icons.Filled.Search, contentDescription = null) },
            )
        }
    }
}
