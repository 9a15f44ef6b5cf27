/*
 * Pairs a Clip with a flag saying whether it already existed.
 */
package com.dorralin.moji.data

data class ClipSaveResult(
    val clip: Clip,
    val alreadyExists: Boolean
)
