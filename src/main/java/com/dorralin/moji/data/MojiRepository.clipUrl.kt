package com.dorralin.moji.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MojiRepository.clipUrl(url: String): ClipSaveResult = withContext(Dispatchers.IO) {
    val normalized = ArticleClipper.normalizeUrl(url)
    val canonical = ArticleClipper.canonicalizeUrl(normalized)
    // An existing clip counts as a duplicate when its canonical URL, or its URL if none,
    // canonicalizes to the same value. It is then returned without fetching the page.
    database.listClips().firstOrNull { clip ->
        ArticleClipper.canonicalizeUrl(clip.canonicalUrl ?: clip.url) == canonical
    }?.let { return@withContext ClipSaveResult(clip = it, isDuplicate = true) }

    // The page is fetched from the normalized URL, not the canonical one.
    val draft = clipper.clip(normalized)
    val now = System.currentTimeMillis()
    val clip = Clip(
        id = UUID.randomUUID().toString(),
        url = draft.url,
        canonicalUrl = draft.canonicalUrl?.let(ArticleClipper::canonicalizeUrl) ?: canonical,
        title = draft.title,
        author = draft.author,
        siteName = draft.siteName,
        source = draft.source,
        excerpt = draft.excerpt,
        contentHtml = draft.content,
        coverImageUrl = draft.cover,
        faviconUrl = draft.favicon,
        language = draft.language,
        publishedAt = draft.publishedAt,
        captureReport = draft.captureReport,
        capturedAt = now,
        tags = emptyList(),
        category = null,
        updatedAt = now
    )
    database.insertClip(clip)
    assetStore.replaceContentAssets("clip", clip.id, draft.assets)
    invalidateSearchIndex()
    val journal = webDavSync.journal()
    // Asset entries go into the journal before the clip entry.
    draft.assets.forEach { journal.recordAsset(it) }
    webDavSync.journal().recordClip(clip)
    ClipSaveResult(clip = clip, isDuplicate = false)
}
