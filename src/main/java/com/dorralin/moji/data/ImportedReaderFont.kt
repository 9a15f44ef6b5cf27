package com.dorralin.moji.data

/**
 * A font file the user imported for the reader: the id names the stored file, name is what the
 * settings show.
 */
data class ImportedReaderFont(
    val id: String,
    val name: String,
)
