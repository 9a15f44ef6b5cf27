/*
 * Animates the quick-note pager to page 0, suspending until the animation ends.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollQuickNoteToFirstPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
