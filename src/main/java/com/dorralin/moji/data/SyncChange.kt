/*
 * One recorded entity change, with its sequence number, source device and version vector,
 * serializable to JSON.
 */
package com.dorralin.moji.data

import org.json.JSONObject

internal data class SyncChange(
    val seq: Long,
    val entityType: String,
    val entityId: String,
    val operation: String,
    val payload: String?,
    val modifiedAt: Long,
    val sourceDevice: String,
    val versionVector: Map<String, Int>
) {
    /**
     * A null payload is written as JSONObject.NULL, so the key stays present; the version vector
     * map is converted through toJsonObject.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("seq", seq)
        .put("entityType", entityType)
        .put("entityId", entityId)
        .put("operation", operation)
        .put("payload", payload ?: JSONObject.NULL)
        .put("modifiedAt", modifiedAt)
        .put("sourceDevice", sourceDevice)
        .put("versionVector", versionVector.toJsonObject())
}
