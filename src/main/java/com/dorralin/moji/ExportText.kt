package com.dorralin.moji

import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ExportService

/**
 * The markdown flag picks the format; both formats read assets through repository::readAsset.
 */
internal fun MojiViewModel.exportText(item: ContentItem, markdown: Boolean): String = if (markdown) ExportService.markdown(item, repository::readAsset) else ExportService.html(item, repository::readAsset)
