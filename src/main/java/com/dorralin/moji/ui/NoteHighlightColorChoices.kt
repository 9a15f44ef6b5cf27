/*
 * Shows a row of seven highlight swatches. A swatch counts as selected when its key equals
 * highlightColor. Tapping one passes the controller, onDismiss, "highlight" and that key to
 * runAction. The "none" swatch has no color, sends an empty string and counts as selected for any
 * blank highlightColor.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * highlightColor holds a name key such as "yellow", not a hex value, and the match is exact, so
 * "Yellow" selects no swatch.
 */
internal class NoteHighlightColorChoices(
    private val highlightColor: String,
    private val controller: NoteEditorController,
    private val onDismiss: () -> Unit
) {
    @Composable
    fun Content() {
        // Each entry writes its display color and its command key separately, so changing one
        // needs a matching change to the other.
        NoteColorRow(
            listOf(
                NoteColorChoice("无", null, highlightColor.isBlank()) { runAction(controller, onDismiss, "highlight", "") },
                NoteColorChoice("黄", Color(0xFFF5DF8A), highlightColor == "yellow") { runAction(controller, onDismiss, "highlight", "yellow") },
                NoteColorChoice("绿", Color(0xFFC8E6D4), highlightColor == "green") { runAction(controller, onDismiss, "highlight", "green") },
                NoteColorChoice("蓝", Color(0xFFA8C8F5), highlightColor == "blue") { runAction(controller, onDismiss, "highlight", "blue") },
                NoteColorChoice("玫", Color(0xFFEFC3CF), highlightColor == "rose") { runAction(controller, onDismiss, "highlight", "rose") },
                NoteColorChoice("紫", Color(0xFFD6C6ED), highlightColor == "violet") { runAction(controller, onDismiss, "highlight", "violet") },
                NoteColorChoice("橙", Color(0xFFF2C6A0), highlightColor == "orange") { runAction(controller, onDismiss, "highlight", "orange") }
            )
        )
    }
}
