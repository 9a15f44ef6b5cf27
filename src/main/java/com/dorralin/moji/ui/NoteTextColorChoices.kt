/*
 * Shows a row of seven text color swatches in the same way as the highlight row, but the command
 * is "textColor" and each key is a lowercase hex string. The "default" swatch sends an empty
 * string and is selected whenever textColor is blank.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * textColor is compared exactly and case-sensitively with the literals below, so "#C65D55" selects
 * no swatch.
 */
internal class NoteTextColorChoices(
    private val textColor: String,
    private val controller: NoteEditorController,
    private val onDismiss: () -> Unit
) {
    @Composable
    fun Content() {
        // Each swatch's Color literal and its hex key are written separately and must be kept in
        // step by hand.
        NoteColorRow(
            listOf(
                NoteColorChoice("默认", null, textColor.isBlank()) { runAction(controller, onDismiss, "textColor", "") },
                NoteColorChoice("红", Color(0xFFC65D55), textColor == "#c65d55") { runAction(controller, onDismiss, "textColor", "#c65d55") },
                NoteColorChoice("琥珀", Color(0xFFB7791F), textColor == "#b7791f") { runAction(controller, onDismiss, "textColor", "#b7791f") },
                NoteColorChoice("绿", Color(0xFF2F855A), textColor == "#2f855a") { runAction(controller, onDismiss, "textColor", "#2f855a") },
                NoteColorChoice("蓝", Color(0xFF3B82C4), textColor == "#3b82c4") { runAction(controller, onDismiss, "textColor", "#3b82c4") },
                NoteColorChoice("紫", Color(0xFF805AD5), textColor == "#805ad5") { runAction(controller, onDismiss, "textColor", "#805ad5") },
                NoteColorChoice("灰", Color(0xFF718096), textColor == "#718096") { runAction(controller, onDismiss, "textColor", "#718096") }
            )
        )
    }
}
