/*
 * Moves a list back to its first item without animation.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(contentListState: LazyListState) {
    contentListState.requestScrollToItem(0)
}
