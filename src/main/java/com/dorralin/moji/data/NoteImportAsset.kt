/*
 * One binary attachment of an imported note, with its hash, MIME type and source path.
 */
package com.dorralin.moji.data

data class NoteImportAsset(
    val hash: String,
    val bytes: ByteArray,
    val mime: String,
    val sourcePath: String,
)
