/*
 * Turns a per-record key function into a lookup by list index, over a fixed list of records.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.AnnotationRecord

private class ReadOnlyClipNotesKey(
    private val key: (AnnotationRecord) -> Any?,
    private val items: List<AnnotationRecord>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }

}
