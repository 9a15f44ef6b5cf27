/*
 * Wraps the view model's openClipReference as a function value that takes a key.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel

internal class NoteClipReferenceOpenAction(
    private val receiver: MojiViewModel,
) : Function1<String, Unit> {
    override fun invoke(key: String,): Unit = receiver.openClipReference(key)
}
