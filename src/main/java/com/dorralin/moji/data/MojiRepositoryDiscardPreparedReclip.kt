package com.dorralin.moji.data

internal suspend fun MojiRepository.discardPreparedReclip(prepared: PreparedReclip) {
    // Each hash is cleaned up once, even if several draft assets share it.
    prepared.draft.assets.map { it.hash }.distinct().forEach { hash ->
        assetStore.cleanupUnreferenced(hash)
    }
}
