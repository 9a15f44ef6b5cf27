/*
 * Which side of a sync conflict wins: local or remote.
 */
package com.dorralin.moji.data

internal enum class SyncConflictWinner { LOCAL, REMOTE }
