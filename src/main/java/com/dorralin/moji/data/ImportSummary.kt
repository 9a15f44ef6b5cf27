/*
 * Pairs a list of note import inputs with warning strings collected alongside them.
 */
package com.dorralin.moji.data

data class ImportSummary(
    val documents: List<NoteImportInput>,
    val warnings: List<String>
)
