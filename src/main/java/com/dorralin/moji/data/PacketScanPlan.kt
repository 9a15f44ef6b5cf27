/*
 * Bundles a full-scan flag, a set of changed device keys, and optional per-device head summaries.
 */
package com.dorralin.moji.data

internal data class PacketScanPlan(
    val forceFullScan: Boolean,
    val changedDevices: Set<String>,
    val headDevices: Map<String, HeadDeviceSummary>?
)
