/*
 * Lists the possible results of a sync run, from complete to degraded.
 */
package com.dorralin.moji.data

enum class SyncOutcome { COMPLETE, PARTIAL, PAUSED, CONFLICT, DEGRADED }
