/*
 * Animates the pager to the given page, suspending until the animation finishes.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollContentFilterToPage(
    pagerState: PagerState,
    page: Int,
) {
    pagerState.animateScrollToPage(page)
}
