/*
 * Lays out the app's root: an optional section rail beside a scaffold that holds the floating
 * action button and the main content, with a section bottom bar and a status-bar strip drawn over
 * them. Layout choices come from the caller's flags (showRail, compactWidth, twoPane,
 * mediumLandscape). What is shown and highlighted comes from uiState and
 * quickNotesSelectionActive. Both the rail and the bottom bar change section through the same
 * selectSection callback.
 */
package com.dorralin.moji.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dorralin.moji.MainSection
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel

/**
 * Root app surface. It reads uiState.value inside, so any state change recomposes the rail,
 * bottom bar and status-bar strip together.
 */
@Composable
internal fun MojiAppContent(
    compactWidth: Boolean,
    selectSection: (MainSection) -> Unit,
    showRail: Boolean,
    windowSizeClass: WindowSizeClass,
    mediumLandscape: Boolean,
    uiState: State<MojiUiState>,
    quickNotesSelectionActive: MutableState<Boolean>,
    viewModel: MojiViewModel,
    clipActionLoading: Boolean,
    context: Context,
    twoPane: Boolean,
    contentListState: LazyListState,
    quickNotesListState: LazyListState,
) {
    // A transparent color lets whatever is drawn behind this surface show through.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = androidx.compose.ui.graphics.Color.Transparent,
    ) {
        // Children drawn after the Row (the bottom bar and the status-bar strip) sit on top of it
        // and can be aligned within the full screen.
        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
            ) {
                if (showRail) {
                    // compact is false only for a Medium width that is not mediumLandscape. For
                    // example, Medium portrait gives false, while Medium landscape or any Compact
                    // or Expanded width gives true.
                    SectionRail(
                        current = uiState.value.section,
                        compact =
                            !(windowSizeClass.widthSizeClass == WindowWidthSizeClass.Medium &&
                                !mediumLandscape),
                        onSelect = selectSection,
                        unreadCount = uiState.value.messagesUnreadCount,
                    )
                }
                // Zero insets on every side mean the padding the scaffold passes to its content
                // holds no system-bar space.
                val surfaceInsets = androidx.compose.foundation.layout.WindowInsets(0)
                // weight(1f) gives the scaffold all the width the rail leaves over.
                Scaffold(
                    modifier =
                        Modifier
                            .weight(1f),
                    contentWindowInsets = surfaceInsets,
                    containerColor = androidx.compose.ui.graphics.Color.Transparent,
                    floatingActionButton = {
                        MojiAppFabContent(
                            compactWidth = compactWidth,
                            state = uiState,
                            quickNotesSelectionActive = quickNotesSelectionActive,
                            viewModel = viewModel,
                            clipActionLoading = clipActionLoading,
                            context = context,
                        )
                    },
                    content = { padding ->
                        MojiAppScaffoldContent(
                            padding = padding,
                            twoPane = twoPane,
                            mediumLandscape = mediumLandscape,
                            contentListState = contentListState,
                            quickNotesListState = quickNotesListState,
                            viewModel = viewModel,
                            state = uiState,
                            quickNotesSelectionActive = quickNotesSelectionActive,
                        )
                    },
                )
            }
            // The bottom bar appears only on compact widths. It hides while a content item is
            // open, while uiState's selection mode is on, or while quick notes are being selected.
            if (
                compactWidth &&
                uiState.value.selectedContent == null &&
                !uiState.value.selectionMode &&
                !quickNotesSelectionActive.value
            ) {
                // Bottom-center alignment in the Box overlays the bar on the scaffold instead of
                // reserving space below it.
                SectionBottomBar(
                    current = uiState.value.section,
                    onSelect = selectSection,
                    unreadCount = uiState.value.messagesUnreadCount,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
            // Unless the status bar is immersive, a strip of the theme background as tall as the
            // status bar covers anything scrolled beneath it.
            if (!uiState.value.immersiveStatusBar) {
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.TopCenter)
                            .fillMaxWidth()
                            .windowInsetsTopHeight(androidx.compose.foundation.layout.WindowInsets.statusBars)
                            .background(MaterialTheme.colorScheme.background),
                )
            }
        }
    }
}
