/*
 * Holds a start and end integer pair, visible only inside this file.
 */
package com.dorralin.moji.data

private data class AnnotationRange(
    val start: Int,
    val end: Int,
)
