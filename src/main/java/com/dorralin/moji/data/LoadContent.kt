package com.dorralin.moji.data

suspend fun MojiRepository.loadContent(
    query: String,
    kind: ContentKind,
    offset: Int,
    limit: Int,
    category: String?,
    tag: String?,
    starredOnly: Boolean,
    sort: ContentSort,
    trashOnly: Boolean = false,
    groupedOnly: Boolean = false
): ContentPage {
    // A blank query skips the search index; the database applies every filter and the paging
    // itself.
    if (query.isBlank()) {
        return database.contentPage(kind, offset, limit, category, tag, starredOnly, sort, trashOnly, groupedOnly)
    }
    // Trash is searched in the database, not the index, so no index rebuild is needed here.
    if (trashOnly) {
        return database.trashSearchPage(query, kind, offset, limit, category, tag, starredOnly, sort)
    }
    ensureSearchIndex()
    // Any filter or non-default sort needs all hits, which are then filtered, sorted and paged here.
    val postFilter = category != null || tag != null || starredOnly || sort != ContentSort.RECENT || groupedOnly
    // With post-filtering, at most 10,000 hits are read from offset 0, so later matches are never
    // seen and the total never exceeds 10,000.
    val result = searchIndex.search(query, kind, if (postFilter) 0 else offset, if (postFilter) 10_000 else limit)
    val resolved = resolveHits(result.hits)
    if (!postFilter) {
        // Example: offset 20, 10 resolved hits and a total of 35 give 30 < 35, so there are more
        // pages.
        return ContentPage(resolved, result.total, offset + resolved.size < result.total)
    }
    val filtered = resolved
        .asSequence()
        .filter { item -> category?.let { if (it.isBlank()) item.category.isNullOrBlank() else item.category == it } ?: true }
        .filter { item -> !groupedOnly || !item.category.isNullOrBlank() }
        .filter { item -> tag == null || tag in item.tags }
        .filter { item -> !starredOnly || item.starred }
        .sortedWith(
            when (sort) {
                ContentSort.RECENT -> compareByDescending<ContentItem> { it.createdAt }.thenByDescending { it.updatedAt }
                ContentSort.UPDATED -> compareByDescending<ContentItem> { it.updatedAt }.thenByDescending { it.createdAt }
                ContentSort.OLDEST -> compareBy<ContentItem> { it.createdAt }.thenBy { it.updatedAt }
                ContentSort.TITLE -> compareBy<ContentItem, String>(String.CASE_INSENSITIVE_ORDER) { it.title }.thenByDescending { it.updatedAt }
                ContentSort.STARRED -> compareByDescending<ContentItem> { it.starred }.thenByDescending { it.updatedAt }.thenByDescending { it.createdAt }
                // Manual order has no tie-breaker, so equal values keep their search-hit order.
                ContentSort.MANUAL -> compareByDescending<ContentItem> { it.manualOrder }
            }
        )
        .toList()
    return ContentPage(
        items = filtered.drop(offset).take(limit),
        total = filtered.size,
        hasMore = offset + limit < filtered.size
    )
}

private fun MojiRepository.resolveHits(hits: List<IndexedSearchHit>): List<ContentItem> =
    hits.mapNotNull { hit ->
        val separator = hit.key.indexOf(':')
        // Keys without a ':' or with an empty prefix are dropped. Any prefix other than "clip" is
        // treated as a note.
        if (separator <= 0) return@mapNotNull null
        val parsedKind = if (hit.key.substring(0, separator) == "clip") ContentKind.CLIP else ContentKind.NOTE
        database.contentItem(parsedKind, hit.key.substring(separator + 1))?.copy(match = hit.match)
    }
