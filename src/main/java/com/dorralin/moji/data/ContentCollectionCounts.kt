/*
 * Holds precomputed item counts for collection views, split between clips and notes, with
 * per-category and per-tag maps; the accessors below pick the figure for one kind.
 */
package com.dorralin.moji.data

data class ContentCollectionCounts(
    val total: Int = 0,
    val unassigned: Int = 0,
    val starred: Int = 0,
    val trash: Int = 0,
    val clipsTotal: Int = 0,
    val clipsGrouped: Int = 0,
    val clipsUnassigned: Int = 0,
    val notesTotal: Int = 0,
    val notesGrouped: Int = 0,
    val notesUnassigned: Int = 0,
    val categories: Map<String, Int> = emptyMap(),
    val tags: Map<String, Int> = emptyMap()
) {
    /**
     * Any kind other than CLIP reads the note figures, and grouped and unassigned below do the
     * same.
     */
    fun total(kind: ContentKind): Int =
        if (kind == ContentKind.CLIP) {
            clipsTotal
        } else {
            notesTotal
        }

    fun grouped(kind: ContentKind): Int =
        if (kind == ContentKind.CLIP) {
            clipsGrouped
        } else {
            notesGrouped
        }

    fun unassigned(kind: ContentKind): Int =
        if (kind == ContentKind.CLIP) {
            clipsUnassigned
        } else {
            notesUnassigned
        }
}
