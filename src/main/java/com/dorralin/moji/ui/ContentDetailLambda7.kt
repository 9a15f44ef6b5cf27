/*
 * Binds an annotation record, view model, item, selection and three states into a two-String
 * callback that forwards everything to annotationSave.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.AnnotationRecord
import com.dorralin.moji.data.ContentItem

internal class ContentDetailLambda7(
    private val record: AnnotationRecord,
    private val model: MojiViewModel,
    private val item: ContentItem,
    private val selection: ReaderSelection,
    private val stateA: MutableState<*>,
    private val stateB: MutableState<*>,
    private val stateC: MutableState<*>,
) : (String, String) -> Unit {
    /**
     * Both strings follow the captured values, p1 before p2, so their order here must match
     * annotationSave's parameters.
     */
    override fun invoke(p1: String, p2: String) = annotationSave(
        record,
        model,
        item,
        selection,
        stateA,
        stateB,
        stateC,
        p1,
        p2,
    )
}
