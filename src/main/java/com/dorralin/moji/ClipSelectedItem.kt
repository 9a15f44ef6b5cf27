package com.dorralin.moji

import com.dorralin.moji.data.ClipSaveResult
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind

import kotlinx.coroutines.CoroutineScope

internal class ClipSelectedItem(
    private val viewModel: MojiViewModel,
    private val result: ClipSaveResult,
) : suspend CoroutineScope.() -> ContentItem {
    override suspend operator fun invoke(scope: CoroutineScope): ContentItem {
            // Looks the saved clip up again by its id and returns it as a CLIP content item.
            return viewModel.repository.contentItem(ContentKind.CLIP, result.clip.id)
    }
}
