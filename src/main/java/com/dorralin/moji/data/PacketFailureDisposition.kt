/*
 * Lists the three ways a packet failure can be handled: abort, retry, count.
 */
package com.dorralin.moji.data

internal enum class PacketFailureDisposition {
    ABORT,
    RETRY,
    COUNT
}
