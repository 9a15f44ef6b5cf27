/*
 * Maps an annotation to its id string, usable wherever an (AnnotationRecord) -> String is
 * expected.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.AnnotationRecord

/** 获取批注 ID */
internal class AnnotationIdGetter : (AnnotationRecord) -> String {
    override fun invoke(annotation: AnnotationRecord): String = annotation.id
}
