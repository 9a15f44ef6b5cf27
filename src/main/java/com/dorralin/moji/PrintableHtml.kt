package com.dorralin.moji

import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ExportService

/**
 * Produces the same HTML as the non-markdown export, so printed output matches exported files.
 */
internal fun MojiViewModel.printableHtml(item: ContentItem): String = ExportService.html(item, repository::readAsset)
