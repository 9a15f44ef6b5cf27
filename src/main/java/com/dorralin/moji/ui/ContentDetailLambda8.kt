/*
 * Binds an annotation record, selection, item, title and three states into a two-String callback
 * for annotationUpdate; unlike the save callback it holds no view model, and selection comes
 * before item.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState
import com.dorralin.moji.data.AnnotationRecord
import com.dorralin.moji.data.ContentItem

internal class ContentDetailLambda8(
    private val record: AnnotationRecord,
    private val selection: ReaderSelection,
    private val item: ContentItem,
    private val title: String,
    private val stateA: MutableState<*>,
    private val stateB: MutableState<*>,
    private val stateC: MutableState<*>,
) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) = annotationUpdate(
        record,
        selection,
        item,
        title,
        stateA,
        stateB,
        stateC,
        p1,
        p2,
    )
}
