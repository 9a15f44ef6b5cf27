/*
 * The five sections of the main screen, from collections to profile.
 */
package com.dorralin.moji

enum class MainSection {
    COLLECTIONS,
    CLIPS,
    NOTES,
    QUICK_NOTES,
    PROFILE
}
