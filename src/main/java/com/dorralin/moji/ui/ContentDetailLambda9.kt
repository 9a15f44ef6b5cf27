/*
 * Binds an annotation record, a text string, an item and five states into a two-String callback
 * that forwards to annotationDelete, with p1 and p2 after the captured values.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorralin.moji.data.AnnotationRecord
import com.dorralin.moji.data.ContentItem

/**
 * stateA is typed as read-only State, not MutableState, so this callback passes it on without a
 * setter.
 */
internal class ContentDetailLambda9(
    private val record: AnnotationRecord,
    private val text: String,
    private val item: ContentItem,
    private val stateA: State<*>,
    private val stateB: MutableState<*>,
    private val stateC: MutableState<*>,
    private val stateD: MutableState<*>,
    private val stateE: MutableState<*>,
) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) = annotationDelete(
        record,
        text,
        item,
        stateA,
        stateB,
        stateC,
        stateD,
        stateE,
        p1,
        p2,
    )
}
