/*
 * Three states of the sync baseline: unconfigured, awaiting the user's choice, and ready.
 */
package com.dorralin.moji.data

internal enum class SyncBaselineState { UNCONFIGURED, CHOICE_REQUIRED, READY }
