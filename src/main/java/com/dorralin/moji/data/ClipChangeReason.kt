package com.dorralin.moji.data

/**
 * Why a re-clip needs the user's confirmation: nothing usable was fetched, or the new text differs
 * a lot from the stored one.
 */
enum class ClipChangeReason {
    EMPTY,
    LARGE_CHANGE,
}
