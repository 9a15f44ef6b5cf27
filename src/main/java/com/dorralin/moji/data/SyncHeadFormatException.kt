/*
 * IllegalStateException for a rejected sync head format, carrying the caller's message.
 */
package com.dorralin.moji.data

internal class SyncHeadFormatException(message: String) : IllegalStateException(message)
