/*
 * Bundles a view model, a content item, a query string and six mutable states into a callback that
 * takes a second ContentItem and forwards all of them to contentItemAction.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem

internal class ContentDetailLambda38(
    private val model: MojiViewModel,
    private val item: ContentItem,
    private val query: String,
    private val stateA: MutableState<*>,
    private val stateB: MutableState<*>,
    private val stateC: MutableState<*>,
    private val stateD: MutableState<*>,
    private val stateE: MutableState<*>,
    private val stateF: MutableState<*>,
) : (ContentItem) -> Unit {
    /**
     * The argument p1 goes last, after the captured values, so this order must match
     * contentItemAction's parameter order.
     */
    override fun invoke(p1: ContentItem) = contentItemAction(
        model,
        item,
        query,
        stateA,
        stateB,
        stateC,
        stateD,
        stateE,
        stateF,
        p1,
    )
}
