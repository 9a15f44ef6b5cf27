/*
 * Animates the quick-note pager to page 1, suspending until the animation ends.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollQuickNoteToSecondPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(1)
}
