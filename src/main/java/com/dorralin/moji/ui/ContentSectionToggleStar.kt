/*
 * Exposes viewModel.toggleContentStar as a one-argument callback that forwards the given
 * ContentItem unchanged.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem

internal class ContentSectionToggleStar(
    private val viewModel: MojiViewModel
) : (ContentItem) -> Unit {
    override fun invoke(item: ContentItem) {
        viewModel.toggleContentStar(item)
    }
}
