/*
 * Everything needed to import one note: its content, metadata, original timestamps, source path
 * and attached assets.
 */
package com.dorralin.moji.data

data class NoteImportInput(
    val title: String,
    val body: String,
    val tags: List<String>,
    val category: String?,
    val starred: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val sourcePath: String,
    val assets: List<NoteImportAsset>,
)
