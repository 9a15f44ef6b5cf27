package com.dorralin.moji.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun SearchHeader(
    title: String,
    query: String,
    placeholder: String,
    expanded: Boolean,
    dense: Boolean = false,
    containerColor: Color = MaterialTheme.colorScheme.background,
    onQuery: (String) -> Unit,
    onExpand: () -> Unit,
    onClose: () -> Unit,
    onSubmit: (() -> Unit)? = null,
    filterContent: (@Composable (dismiss: () -> Unit, showApplyAction: Boolean) -> Unit)? = null,
    activeFilterCount: Int = 0,
    onTitleClick: (() -> Unit)? = null,
    titleMenuContent: (@Composable (dismiss: () -> Unit) -> Unit)? = null,
    selectionMode: Boolean = false,
    selectedCount: Int = 0,
    trailing: (@Composable () -> Unit)? = null,
) {
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val localDensity = LocalDensity.current
    // Menu state is held here, not in the content, so the effects above can close the menus.
    val filterMenuExpanded = remember { mutableStateOf(false) }
    val titleMenuExpanded = remember { mutableStateOf(false) }
    val titleMenuRevealed = remember { mutableStateOf(false) }
    // Both bounds stay Rect.Zero until the content reports a measured position.
    val searchBarBounds = remember { mutableStateOf(Rect.Zero) }
    val titleBarBounds = remember { mutableStateOf(Rect.Zero) }

    LaunchedEffect(expanded) {
        if (expanded) {
            // Expanding the search always closes the title menu so the two never show together.
            titleMenuExpanded.value = false
            // Waits 140 ms before focusing. The effect restarts on every change of expanded, so
            // collapsing within that window cancels the pending focus and keyboard request.
            delay(140)
            focus.requestFocus()
            keyboard?.show()
        } else {
            // Collapsing closes the filter menu; the title menu is left as it is.
            filterMenuExpanded.value = false
            keyboard?.hide()
        }
    }

    // Entering selection mode closes both menus and hides the keyboard; leaving it reopens
    // nothing.
    LaunchedEffect(selectionMode) {
        if (selectionMode) {
            filterMenuExpanded.value = false
            titleMenuExpanded.value = false
            keyboard?.hide()
        }
    }

    // Reveal the expanded title menu a frame after it opens.
    LaunchedEffect(titleMenuExpanded.value) {
        if (titleMenuExpanded.value) {
            // Reset first so every opening starts hidden, even when the previous reveal had
            // finished.
            titleMenuRevealed.value = false
            // Sixteen ms is about one frame at 60 Hz.
            delay(16)
            titleMenuRevealed.value = true
        } else {
            titleMenuRevealed.value = false
        }
    }

    MojiGlassTopBar(
        containerColor = containerColor,
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(SectionTopBarHeight)
                .padding(horizontal = if (dense) 12.dp else 16.dp),
        ) {
            SearchHeaderContent(
                dense = dense, expanded = expanded, selectionMode = selectionMode,
                onExpand = onExpand, filterContent = filterContent, localDensity = localDensity,
                titleMenuContent = titleMenuContent, trailing = trailing, onTitleClick = onTitleClick,
                titleBarBounds = titleBarBounds, filterMenuExpanded = filterMenuExpanded,
                titleMenuExpanded = titleMenuExpanded, selectedCount = selectedCount, title = title,
                activeFilterCount = activeFilterCount, searchBarBounds = searchBarBounds,
                focus = focus, keyboard = keyboard, onSubmit = onSubmit, query = query,
                onQuery = onQuery, onClose = onClose, placeholder = placeholder,
                focusManager = focusManager, titleMenuRevealed = titleMenuRevealed,
            )
        }
    }

}
