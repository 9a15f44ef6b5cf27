/*
 * Wraps MojiViewModel.loadMoreQuickNotes as a bound, no-argument function reference whose invoke
 * calls it on the stored receiver.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class QuickNotesLoadMoreRef(receiver: MojiViewModel) :
    FunctionReferenceImpl(
        0,
        receiver,
        MojiViewModel::class.java,
        "loadMoreQuickNotes",
        "loadMoreQuickNotes()V",
        0,
    ) {
    /**
     * Casts the bound receiver back to MojiViewModel before calling.
     */
    operator fun invoke() {
        (receiver as MojiViewModel).loadMoreQuickNotes()
    }
}
