/*
 * Sets the visual tone of a section action: primary, danger or neutral.
 */
package com.dorralin.moji.ui

enum class SectionActionTone {
    PRIMARY,
    DANGER,
    NEUTRAL
}
