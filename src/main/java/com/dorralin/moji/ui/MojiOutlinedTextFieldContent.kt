package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Implementing the function type lets an instance be passed wherever a composable wrapper around
 * the inner field is expected.
 */
private class MojiOutlinedTextFieldContent(
	private val hasValue: Boolean,
	private val placeholder: @Composable () -> Unit,
	private val label: @Composable () -> Unit,
) : @Composable (@Composable () -> Unit) -> Unit {
	@Composable
	override operator fun invoke(inner: @Composable () -> Unit) {
		Box(
			modifier = Modifier.fillMaxWidth(),
			contentAlignment = Alignment.CenterStart,
		) {
			// The hint is drawn under the text field only while it is empty.
			if (!hasValue) {
				CompositionLocalProvider(
					LocalContentColor provides
						MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.62f),
					LocalTextStyle provides MaterialTheme.typography.bodyMedium,
					content = MojiOutlinedTextFieldInner(placeholder, label),
				)
			}
			// Called last so the field draws above the placeholder, since Box stacks later
			// children on top.
			inner()
		}
	}
}
