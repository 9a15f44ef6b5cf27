package com.dorralin.moji

import com.dorralin.moji.data.MojiRepository

internal class ExportTextAssetReader(
    private val repository: MojiRepository,
) : (String) -> Pair<String, ByteArray> {
    /**
     * Passes name straight to readAsset and returns its pair unchanged.
     */
    override fun invoke(name: String): Pair<String, ByteArray> = repository.readAsset(name)
}
