/*
 * Builds the reader's top-bar row of round 40 dp buttons spaced 6 dp apart. A search button is
 * always present. A notes button appears only for CLIP items that have annotations. The search
 * button works on the same search state holders the title morph reads. The notes button raises
 * showNotes and keeps readerAnnotationsAnchor set to its own window bounds.
 */
package com.dorralin.moji.ui

import android.webkit.WebView
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind

@Composable
internal fun AnimatedVisibilityScope.ReaderTopBarActions(
    readerSearchText: MutableState<String>,
    readerSearchMatches: MutableIntState,
    readerSearchIndex: MutableIntState,
    readerWebView: MutableState<WebView?>,
    showReaderSearch: MutableState<Boolean>,
    item: ContentItem,
    readerAnnotationsAnchor: MutableState<Rect?>,
    showNotes: MutableState<Boolean>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Resets any previous search state before showing the search field
        val openReaderSearch = remember(
            readerSearchText,
            readerSearchMatches,
            readerSearchIndex,
            readerWebView,
            showReaderSearch,
        ) {
            {
                // The field opens with an empty query and a count of zero.
                readerSearchText.value = ""
                readerSearchMatches.intValue = 0
                readerSearchIndex.intValue = 0
                // The call is skipped when no WebView has been attached yet. Otherwise, highlights
                // from an earlier search are removed from the page.
                readerWebView.value?.clearMatches()
                // The flag is set last, so the search UI appears only after the state above has
                // been reset.
                showReaderSearch.value = true
            }
        }
        MojiTopBarIsland(
            modifier = Modifier.size(40.dp),
            shape = CircleShape,
            onClick = openReaderSearch,
        ) {
            Icon(Icons.Default.Search, contentDescription = "搜索全文")
        }
        // Both conditions are needed. For example, a CLIP with an empty annotation list, or any
        // other kind, gets only the search button.
        if (item.kind == ContentKind.CLIP && item.annotations.isNotEmpty()) {
            // Keyed on the state holder, so the modifier receives the same lambda across
            // recompositions. Each time the button is positioned, it writes the button's window
            // bounds.
            val updateReaderAnnotationsAnchor = remember(readerAnnotationsAnchor) {
                { coordinates: LayoutCoordinates ->
                    readerAnnotationsAnchor.value = coordinates.boundsInWindow()
                }
            }
            // Keyed on showNotes so the click lambda stays stable across recompositions.
            val openNotes = remember(showNotes) {
                {
                    showNotes.value = true
                }
            }
            MojiTopBarIsland(
                modifier = Modifier
                    .size(40.dp)
                    .onGloballyPositioned(updateReaderAnnotationsAnchor),
                shape = CircleShape,
                onClick = openNotes,
            ) {
                Icon(Icons.Default.Edit, contentDescription = "高亮与批注")
            }
        }
    }
}
