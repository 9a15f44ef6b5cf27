package com.dorralin.moji.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MojiRepository.annotateClip(
    clipId: String,
    quote: String,
    position: Int?,
    note: String?,
    color: String,
    annotationId: String? = null
): ContentItem = withContext(Dispatchers.IO) {
    // Trimming happens here, before the checks below, so a quote of only whitespace is rejected
    // and a blank color is stored as "none".
    val annotation = AnnotationRecord(
        id = annotationId ?: UUID.randomUUID().toString(),
        clipId = clipId,
        quote = quote.trim(),
        position = position,
        note = note?.trim()?.takeIf { it.isNotBlank() },
        color = color.trim().ifBlank { "none" },
        createdAt = System.currentTimeMillis()
    )
    require(annotation.quote.isNotBlank()) { "请先选择正文" }
    require(hasAnnotationContent(annotation.note, annotation.color)) { "请先添加批注内容或选择高亮颜色" }
    database.insertAnnotation(annotation)
    webDavSync.journal().recordAnnotation(annotation)
    touchClip(clipId)
    database.contentItem(ContentKind.CLIP, clipId) ?: error("剪藏不存在")
}
