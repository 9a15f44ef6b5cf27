/*
 * Carries one file's path, extension and raw bytes, visible only within this module.
 */
package com.dorralin.moji.data

internal data class CollectedImportFile(
    val path: String,
    val extension: String,
    val bytes: ByteArray
)
