/*
 * Provides a property reference object that reads a QuickNote's id.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.QuickNote
import kotlin.jvm.internal.PropertyReference1Impl

internal object QuickNoteIdReference : PropertyReference1Impl(
    QuickNote::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0,
) {
    /**
     * A receiver that is not a QuickNote fails the cast and throws.
     */
    override fun get(receiver: Any?): Any = (receiver as QuickNote).id
}
