package com.dorralin.moji.data

/**
 * One page of a content listing: the items, the total that matched and whether more follow.
 */
data class ContentPage(
    val items: List<ContentItem>,
    val total: Int,
    val hasMore: Boolean,
)
