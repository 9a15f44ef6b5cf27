package com.dorralin.moji.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal val SectionTopBarHeight: Dp = MojiTokens.topBarHeight
/**
 * Fixed at 48dp; unlike SectionTopBarHeight, it ignores MojiTokens.topBarHeight.
 */
internal val ReaderTopBarHeight: Dp = 48.dp
/**
 * Side padding of a section's top bar, the same as the sheets' side padding.
 */
internal val SectionHorizontalPadding: Dp = MojiTokens.sheetHorizontalPadding
