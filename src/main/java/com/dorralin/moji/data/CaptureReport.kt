package com.dorralin.moji.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Nothing here checks savedImages and failedImages against totalImages.
 */
data class CaptureReport(
    val status: String,
    val capturedAt: Long,
    val textLength: Int,
    val totalImages: Int,
    val savedImages: Int,
    val failedImages: Int,
    val warnings: List<String>,
) {
    /**
     * The JSON text stored in the clips table and sent in sync payloads.
     */
    fun toJson(): String = JSONObject()
        .put("status", status)
        .put("capturedAt", capturedAt)
        .put("textLength", textLength)
        .put("totalImages", totalImages)
        .put("savedImages", savedImages)
        .put("failedImages", failedImages)
        .put("warnings", JSONArray(warnings))
        .toString()
}

/**
 * Reads what toJson wrote. A null or blank value, or text that is not a JSON object, gives null
 * (a clip without a report).
 */
internal fun toCaptureReport(raw: String?): CaptureReport? {
    if (raw.isNullOrBlank()) return null
    val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    val warnings = json.optJSONArray("warnings")?.let { array ->
        (0 until array.length()).map { array.optString(it) }.filter(String::isNotBlank)
    }.orEmpty()
    return CaptureReport(
        json.optString("status", "partial"),
        json.optLong("capturedAt"),
        json.optInt("textLength"),
        json.optInt("totalImages"),
        json.optInt("savedImages"),
        json.optInt("failedImages"),
        warnings,
    )
}
