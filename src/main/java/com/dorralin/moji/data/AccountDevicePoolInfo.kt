/*
 * Holds device pool counts; remaining is stored rather than computed, and defaults to 6.
 */
package com.dorralin.moji.data

data class AccountDevicePoolInfo(
    val limit: Int = 6,
    val activeCount: Int = 0,
    val remaining: Int = 6,
)
