/*
 * Wraps a click callback and one annotation into a no-argument function that passes that
 * annotation on invoke.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.AnnotationRecord

internal class AnnotationClickAction(
    private val onAnnotationClick: (AnnotationRecord) -> Unit,
    private val annotation: AnnotationRecord
) : () -> Unit {
    override fun invoke() { onAnnotationClick(annotation) }
}
