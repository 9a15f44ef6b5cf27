/*
 * Wraps MojiRepository.readAsset as a function value that takes a relative path and returns its
 * nullable pair.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.data.MojiRepository

internal class NoteAssetReader(
    private val receiver: MojiRepository,
) : Function1<String, Pair<String, ByteArray>?> {
    override fun invoke(relativePath: String,): Pair<String, ByteArray>? = receiver.readAsset(relativePath)
}
