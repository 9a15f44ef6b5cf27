/*
 * Binds a delete callback to one annotation, so invoking it with no arguments hands that record to
 * the callback.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.AnnotationRecord

internal class AnnotationDeleteAction(
    private val onDelete: (AnnotationRecord) -> Unit,
    private val annotation: AnnotationRecord
) : () -> Unit {
    override fun invoke() { onDelete(annotation) }
}
