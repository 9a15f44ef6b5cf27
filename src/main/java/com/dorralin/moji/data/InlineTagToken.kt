/*
 * Records a tag's text together with its start and end integer positions.
 */
package com.dorralin.moji.data

data class InlineTagToken(
    val start: Int,
    val end: Int,
    val text: String
)
