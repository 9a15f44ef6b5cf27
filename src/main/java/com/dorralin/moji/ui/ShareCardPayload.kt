package com.dorralin.moji.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.ui.graphics.vector.ImageVector
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the share card shows: a quoted passage (reader highlights and annotations) or a quick
 * note's content, with its title, note, source and footer details. The page reads it as JSON.
 */
data class ShareCardPayload(
    val content: String,
    val title: String = "",
    val note: String? = null,
    val source: String? = null,
    val url: String? = null,
    val kind: String = "highlight",
    val moduleLabel: String = "",
    val tags: List<String> = emptyList(),
    val meta: String = "",
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val referralLink: String? = null,
    val homeLink: String? = null,
) {
    fun toJson(): String = JSONObject()
        .put("content", content)
        .put("title", title)
        .put("note", note ?: "")
        .put("source", source ?: "")
        .put("url", url ?: "")
        .put("kind", kind)
        .put("moduleLabel", moduleLabel)
        .put("tags", JSONArray(tags))
        .put("meta", meta)
        .put("time", updatedAt ?: createdAt ?: 0L)
        .put("link", homeLink ?: referralLink ?: "")
        .toString()
}

/** Trims the parts and drops a blank title or meta line; blank content gives no card. */
fun normalizeShareCardPayload(title: String, content: String, meta: String): ShareCardPayload? {
    val text = content.trim()
    if (text.isEmpty()) return null
    return ShareCardPayload(
        content = text,
        title = title.trim(),
        kind = "note",
        meta = meta.trim(),
        updatedAt = System.currentTimeMillis(),
    )
}

/** Icon of the share-card actions (reader selection toolbar, quick note editor). */
val shareCardIcon: ImageVector get() = Icons.Default.Share
