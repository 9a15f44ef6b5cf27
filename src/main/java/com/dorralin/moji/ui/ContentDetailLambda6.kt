/*
 * Binds an annotation record, view model, item, selection and one state into a single-String
 * callback; each string it receives is passed last to annotationNoteChange, after the captured
 * values.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.AnnotationRecord
import com.dorralin.moji.data.ContentItem

internal class ContentDetailLambda6(
    private val record: AnnotationRecord,
    private val model: MojiViewModel,
    private val item: ContentItem,
    private val selection: ReaderSelection,
    private val state: MutableState<*>,
) : (String) -> Unit {
    override fun invoke(p1: String) = annotationNoteChange(record, model, item, selection, state, p1)
}
