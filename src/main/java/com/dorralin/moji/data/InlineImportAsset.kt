/*
 * Carries raw bytes with their MIME type; the generated equals compares the ByteArray by
 * reference, not by content.
 */
package com.dorralin.moji.data

internal data class InlineImportAsset(
    val mime: String,
    val bytes: ByteArray
)
