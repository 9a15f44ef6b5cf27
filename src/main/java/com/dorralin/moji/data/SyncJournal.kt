/*
 * Keeps a local sync journal in two tables. sync_object_state holds one row per entity with its
 * last operation, content hash, version vector and modifiedAt. sync_changes is this device's
 * outbound queue, where a null uploadedAt means pending. The record* methods and
 * captureLocalChanges write both tables through recordUpsertsInTransaction or
 * recordDeleteInTransaction, in a transaction. pending then feeds an uploader, markUploaded closes
 * out what it sent, and the prune methods later drop old rows.
 */
package com.dorralin.moji.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject

class SyncJournal(
    private val database: MojiDatabase,
    private val preferences: SecurePreferences,
) {
    fun recordQuickNote(note: QuickNote) = recordUpsert("quickNote", note.id, note.toPayload())

    fun recordNote(note: Note) = recordUpsert("note", note.id, note.toPayload())

    /**
     * Starts no transaction of its own: the caller must already hold one on db, so the note and
     * quick-note entries commit or roll back with the caller's conversion writes.
     */
    fun recordNoteConversionInTransaction(
        db: SQLiteDatabase,
        note: Note,
        quickNote: QuickNote,
    ) {
        recordUpsertsInTransaction(
            db,
            listOf(
                Upsert("note", note.id, note.toPayload()),
                Upsert("quickNote", quickNote.id, quickNote.toPayload()),
            ),
        )
    }

    fun recordClip(clip: Clip) = recordUpsert("clip", clip.id, clip.toPayload())

    /**
     * Single-entity wrapper that opens and commits its own transaction; if any statement throws,
     * endTransaction runs without success and nothing is kept.
     */
    fun recordDelete(entityType: String, entityId: String) {
        database.write { db ->
            db.beginTransaction()
            try {
                recordDeleteInTransaction(db, entityType, entityId, preferences.deviceId())
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Writes a tombstone: the state row gets operation delete with null payload and hash, and the
     * queue keeps one pending delete for the entity. Unlike upserts, it always signals a change,
     * even if the entity was already deleted.
     */
    private fun recordDeleteInTransaction(
        db: SQLiteDatabase,
        entityType: String,
        entityId: String,
        deviceId: String,
    ) {
        val previous = readState(db, entityType, entityId)
        val version = previous?.versionVector.orEmpty().toMutableMap()
        // A device missing from the vector starts at 1; e.g. {"A":3,"B":1} recorded on device B
        // becomes {"A":3,"B":2}.
        version[deviceId] = (version[deviceId] ?: 0) + 1
        // Keeps modifiedAt strictly increasing per entity even if the clock goes back: clock 1000
        // with a previous value of 1500 gives 1501.
        val modifiedAt = maxOf(System.currentTimeMillis(), (previous?.modifiedAt ?: 0L) + 1)
        val serializedVersion = version.toJsonObject().toString()
        // CONFLICT_REPLACE removes a row that clashes on a unique key before inserting, so the
        // tombstone takes the place of the entity's earlier state.
        db.insertWithOnConflict(
            "sync_object_state",
            null,
            ContentValues().apply {
                put("entityType", entityType)
                put("entityId", entityId)
                put("operation", "delete")
                putNull("payload")
                putNull("contentHash")
                put("modifiedAt", modifiedAt)
                put("sourceDevice", deviceId)
                put("versionVector", serializedVersion)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        // Drops this device's not-yet-uploaded entries for the entity, so the queue holds only its
        // newest operation; uploaded rows stay until pruneUploadedChanges removes them.
        db.delete(
            "sync_changes",
            "deviceId = ? AND entityType = ? AND entityId = ? AND uploadedAt IS NULL",
            arrayOf(deviceId, entityType, entityId),
        )
        // insertOrThrow throws on failure, which skips setTransactionSuccessful in the caller and
        // rolls back the state write above.
        db.insertOrThrow(
            "sync_changes",
            null,
            ContentValues().apply {
                put("deviceId", deviceId)
                put("entityType", entityType)
                put("entityId", entityId)
                put("operation", "delete")
                putNull("payload")
                put("modifiedAt", modifiedAt)
                put("versionVector", serializedVersion)
                putNull("uploadedAt")
            },
        )
        WebDavSyncEvents.notifyLocalChanged()
    }

    /**
     * Seeds state rows for source entities that have none yet, storing their current content hash
     * and an empty vector but queuing nothing. Existing data is then treated as already known, and
     * captureLocalChanges only queues entities whose hash later differs. Existing rows and
     * entities without a payload are left alone.
     */
    fun initializeBaseline(observedAt: Long = System.currentTimeMillis()) {
        val originalDevice = preferences.deviceId()
        database.write { db ->
            db.beginTransaction()
            try {
                // Known keys are loaded once up front, so each source entity is checked against a
                // set rather than queried one by one.
                val existing = db.query(
                    "sync_object_state",
                    arrayOf("entityType", "entityId"),
                    null,
                    null,
                    null,
                    null,
                    null,
                ).use { cursor ->
                    buildSet {
                        while (cursor.moveToNext()) {
                            add(syncIdentityKey(cursor.getString(0), cursor.getString(1)))
                        }
                    }
                }
                // Offsets keep the baseline timestamps distinct per entity.
                var sequence = 0L
                syncSourceIdentities(db).forEach { (entityType, entityId) ->
                    if (syncIdentityKey(entityType, entityId) !in existing) {
                        val payload = sourcePayload(db, entityType, entityId) ?: return@forEach
                        db.insertWithOnConflict(
                            "sync_object_state",
                            null,
                            ContentValues().apply {
                                put("entityType", entityType)
                                put("entityId", entityId)
                                put("operation", "upsert")
                                putNull("payload")
                                put("contentHash", syncContentHash(JSONObject(payload)))
                                // sequence advances only for rows actually inserted; with
                                // observedAt 1000, the first seeded entity gets 1000 and the next
                                // 1001.
                                put("modifiedAt", observedAt + sequence++)
                                put("sourceDevice", originalDevice)
                                // An empty vector means the first local upsert of this entity
                                // gives this device a count of 1.
                                put("versionVector", "{}")
                            },
                            SQLiteDatabase.CONFLICT_IGNORE,
                        )
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Diffs the source tables against the journal in one transaction. Each entity whose current
     * hash shouldSkipSyncUpsert does not accept as unchanged is queued as an upsert. Then every
     * non-asset state row still marked upsert whose identity no longer appears among the sources
     * gets a tombstone.
     */
    fun captureLocalChanges() {
        val deviceId = preferences.deviceId()
        database.write { db ->
            db.beginTransaction()
            try {
                val currentSourceKeys = mutableSetOf<String>()
                val upserts = mutableListOf<Upsert>()
                syncSourceIdentities(db).forEach { (entityType, entityId) ->
                    currentSourceKeys += syncIdentityKey(entityType, entityId)
                    val payloadText = sourcePayload(db, entityType, entityId) ?: return@forEach
                    val contentHash = syncContentHash(JSONObject(payloadText))
                    val previous = readState(db, entityType, entityId)
                    // Falls back to hashing the stored payload when a state row has a payload but
                    // no stored hash.
                    val previousHash = previous?.contentHash
                        ?: previous?.payload?.let { syncContentHash(JSONObject(it)) }
                    if (!shouldSkipSyncUpsert(previous?.operation, previousHash, contentHash)) {
                        upserts += Upsert(entityType, entityId, JSONObject(payloadText))
                    }
                }
                // Upserts are batched after the scan; recordUpsertsInTransaction rereads each
                // state row and applies the skip check again.
                if (upserts.isNotEmpty()) recordUpsertsInTransaction(db, upserts)
                db.query(
                    "sync_object_state",
                    arrayOf("entityType", "entityId", "operation"),
                    null,
                    null,
                    null,
                    null,
                    null,
                ).use { cursor ->
                    val deletedKeys = buildList {
                        // Keys are collected first and the deletes run only after the cursor is
                        // exhausted, so sync_object_state is not changed while its cursor is being
                        // read.
                        while (cursor.moveToNext()) {
                            val entityType = cursor.getString(0)
                            val entityId = cursor.getString(1)
                            val operation = cursor.getString(2)
                            // Asset rows are never tombstoned here, and rows already marked delete
                            // are not tombstoned again.
                            if (
                                entityType != "asset" &&
                                operation == "upsert" &&
                                syncIdentityKey(entityType, entityId) !in currentSourceKeys
                            ) {
                                add(entityType to entityId)
                            }
                        }
                    }
                    deletedKeys.forEach { (entityType, entityId) ->
                        recordDeleteInTransaction(db, entityType, entityId, deviceId)
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    fun recordAnnotation(annotation: AnnotationRecord) =
        recordUpsert("annotation", annotation.id, annotation.toPayload())

    fun recordAsset(asset: ContentAssetRef) = recordUpsert("asset", asset.hash, asset.toAssetPayload())

    fun recordCategory(name: String, createdAt: Long = System.currentTimeMillis()) =
        recordUpsert(
            "category",
            name,
            JSONObject()
                .put("name", name)
                .put("createdAt", createdAt),
        )

    fun recordTag(name: String, createdAt: Long = System.currentTimeMillis()) =
        recordUpsert(
            "tag",
            name,
            JSONObject()
                .put("name", name)
                .put("createdAt", createdAt),
        )

    private fun recordUpsert(entityType: String, entityId: String, payload: JSONObject) {
        val deviceId = preferences.deviceId()
        database.write { db ->
            db.beginTransaction()
            try {
                recordUpsertsInTransaction(db, listOf(Upsert(entityType, entityId, payload)))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Needs an open transaction on db. For each upsert it compares the new hash with the previous
     * state and skips the entity when a state row exists and shouldSkipSyncUpsert accepts it.
     * Otherwise it bumps this device's vector entry, rewrites the state row and replaces the
     * pending queue entry. It signals once, and only if at least one entity was written; an empty
     * list does nothing.
     */
    fun recordUpsertsInTransaction(db: SQLiteDatabase, upserts: List<Upsert>) {
        val deviceId = preferences.deviceId()
        var pendingLogChanged = false
        upserts.forEach { upsert ->
            val entityType = upsert.entityType
            val entityId = upsert.entityId
            val payloadObject = upsert.payload
            val previous = readState(db, entityType, entityId)
            val payload = payloadObject.toString()
            val contentHash = syncContentHash(payloadObject)
            val previousHash = previous?.contentHash
                ?: previous?.payload?.let { syncContentHash(JSONObject(it)) }
            // An entity with no state row yet is always recorded, whatever its hash.
            if (previous != null && shouldSkipSyncUpsert(previous.operation, previousHash, contentHash)) {
                return@forEach
            }
            pendingLogChanged = true
            val version = previous?.versionVector.orEmpty().toMutableMap()
            version[deviceId] = (version[deviceId] ?: 0) + 1
            val modifiedAt = maxOf(System.currentTimeMillis(), (previous?.modifiedAt ?: 0L) + 1)
            val serializedVersion = version.toJsonObject().toString()

            db.insertWithOnConflict(
                "sync_object_state",
                null,
                ContentValues().apply {
                    put("entityType", entityType)
                    put("entityId", entityId)
                    put("operation", "upsert")
                    // The state row keeps only the hash; the full payload travels in the queue
                    // entry until it is uploaded.
                    putNull("payload")
                    put("contentHash", contentHash)
                    put("modifiedAt", modifiedAt)
                    put("sourceDevice", deviceId)
                    put("versionVector", serializedVersion)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            db.delete(
                "sync_changes",
                "deviceId = ? AND entityType = ? AND entityId = ? AND uploadedAt IS NULL",
                arrayOf(deviceId, entityType, entityId),
            )
            db.insertOrThrow(
                "sync_changes",
                null,
                ContentValues().apply {
                    put("deviceId", deviceId)
                    put("entityType", entityType)
                    put("entityId", entityId)
                    put("operation", "upsert")
                    put("payload", payload)
                    put("modifiedAt", modifiedAt)
                    put("versionVector", serializedVersion)
                    putNull("uploadedAt")
                },
            )
        }
        if (pendingLogChanged) WebDavSyncEvents.notifyLocalChanged()
    }

    /**
     * Returns this device's pending entries in ascending seq order, at most limit rows (500 by
     * default).
     */
    internal fun pending(limit: Int = 500): List<SyncChange> {
        return database.read { db ->
            db.query(
                "sync_changes",
                null,
                "deviceId = ? AND uploadedAt IS NULL",
                arrayOf(preferences.deviceId()),
                null,
                null,
                "seq ASC",
                limit.toString(),
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(cursor.toSyncChange())
                    }
                }
            }
        }
    }

    /**
     * In one transaction, stamps this device's pending entries up to toSeq as uploaded and records
     * packetId. CONFLICT_IGNORE keeps an existing packet row if the insert clashes on a unique
     * key.
     */
    fun markUploaded(toSeq: Long, packetId: String) {
        database.write { db ->
            db.beginTransaction()
            try {
                // Only entries at or below toSeq are stamped: with pending seqs 4 to 9 and toSeq
                // 7, entries 8 and 9 stay pending. Clearing payload frees the stored JSON.
                db.update(
                    "sync_changes",
                    ContentValues().apply {
                        put("uploadedAt", System.currentTimeMillis())
                        putNull("payload")
                    },
                    "deviceId = ? AND seq <= ? AND uploadedAt IS NULL",
                    arrayOf(preferences.deviceId(), toSeq.toString()),
                )
                db.insertWithOnConflict(
                    "sync_applied_packets",
                    null,
                    ContentValues().apply {
                        put("packetId", packetId)
                        put("deviceId", preferences.deviceId())
                        put("appliedAt", System.currentTimeMillis())
                    },
                    SQLiteDatabase.CONFLICT_IGNORE,
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Deletes only uploaded entries stamped before olderThan, so pending entries are never pruned,
     * and returns how many rows went.
     */
    fun pruneUploadedChanges(olderThan: Long): Int =
        database.write { db ->
            db.delete(
                "sync_changes",
                "uploadedAt IS NOT NULL AND uploadedAt < ?",
                arrayOf(olderThan.toString()),
            )
        }

    /**
     * Deletes applied-packet records older than olderThan and returns the count.
     */
    fun pruneAppliedPackets(olderThan: Long): Int =
        database.write { db ->
            db.delete("sync_applied_packets", "appliedAt < ?", arrayOf(olderThan.toString()))
        }

    /**
     * One entity's new content, queued as an upsert by recordUpsertsInTransaction.
     */
    data class Upsert(
        val entityType: String,
        val entityId: String,
        val payload: JSONObject,
    )
}
