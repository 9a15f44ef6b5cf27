/*
 * Holds clip and note ids grouped for an unavailable-asset repair.
 */
package com.dorralin.moji.data

data class UnavailableAssetRepair(
    val clipIds: List<String>,
    val noteIds: List<String>
)
