package com.dorralin.moji

import android.net.Uri
import com.dorralin.moji.data.ContentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MojiViewModel.exportContent(markdown: Boolean, item: ContentItem, uri: Uri) {
    // The whole text is built first, so a failure there leaves the uri unwritten.
    val text = withContext(Dispatchers.IO) { exportText(item, markdown) }
    withContext(Dispatchers.IO) { writeExportedText(uri, text) }
}
