/*
 * Carries image bytes together with their MIME type and whether they were compressed.
 */
package com.dorralin.moji.data

data class PreparedEditorImage(
    val bytes: ByteArray,
    val mime: String,
    val compressed: Boolean
)
