/*
 * A full-width, start-aligned box stacks an optional one-line label beneath the caller-supplied
 * editable field.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Decoration for the link input: shows a hint or the error while the field is blank.
@Composable
internal fun SelectionLinkBoxContent(
    value: String,
    error: String?,
    innerTextField: @Composable () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.CenterStart
    ) {
        if (value.isBlank()) {
            // A non-null error replaces the default hint, so the error shows only while the field
            // is blank and disappears once text is entered.
            val hintText = error ?: "粘贴或输入链接"
            val hintColor = if (error == null) {
                // The theme's muted color at 68% opacity keeps the default hint softer than typed
                // text.
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.68f)
            } else {
                MaterialTheme.colorScheme.error
            }
            Text(
                text = hintText,
                color = hintColor,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // This is called unconditionally and last, so the editable field always renders above the
        // label.
        innerTextField()
    }
}
