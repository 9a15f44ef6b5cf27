/*
 * Holds two counts: references inserted and references left unresolved.
 */
package com.dorralin.moji.data

data class ContentAssetRepairReport(
    val insertedReferences: Int,
    val unresolvedReferences: Int
)
