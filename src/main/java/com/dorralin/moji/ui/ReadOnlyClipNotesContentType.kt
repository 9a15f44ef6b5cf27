/*
 * Turns a per-record content type function into a lookup by list index, over a fixed list of
 * records.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.AnnotationRecord

private class ReadOnlyClipNotesContentType(
    private val contentType: (AnnotationRecord) -> Any?,
    private val items: List<AnnotationRecord>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
