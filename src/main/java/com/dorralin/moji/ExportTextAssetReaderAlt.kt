package com.dorralin.moji

import com.dorralin.moji.data.MojiRepository

internal class ExportTextAssetReaderAlt(
    private val repository: MojiRepository,
) : (String) -> Pair<String, ByteArray> {
    /**
     * Behaves the same as ExportTextAssetReader: a direct pass-through to readAsset.
     */
    override fun invoke(name: String): Pair<String, ByteArray> = repository.readAsset(name)
}
