package com.dorralin.moji.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The app's text field: a BasicTextField in a bordered box of at least the given height. The
 * border turns primary while focused and error when isError is set. label and placeholder are
 * both hints: they show only while the field is empty.
 */
@Composable
fun MojiOutlinedTextField(
	value: String,
	onValueChange: (String) -> Unit,
	modifier: Modifier = Modifier,
	enabled: Boolean = true,
	label: (@Composable () -> Unit)? = null,
	placeholder: (@Composable () -> Unit)? = null,
	singleLine: Boolean = false,
	isError: Boolean = false,
	shape: Shape = RoundedCornerShape(MojiTokens.inputRadius),
	textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
	visualTransformation: VisualTransformation = VisualTransformation.None,
	maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
	minLines: Int = 1,
	height: Dp = MojiTokens.inputHeight,
) {
	val colors = MaterialTheme.colorScheme
	val interactionSource = remember { MutableInteractionSource() }
	val focused by interactionSource.collectIsFocusedAsState()
	val borderColor = when {
		isError -> colors.error
		focused -> colors.primary
		else -> colors.outlineVariant
	}
	val textColor = if (enabled) colors.onSurface else colors.onSurface.copy(alpha = 0.38f)
	BasicTextField(
		value = value,
		onValueChange = onValueChange,
		modifier = modifier
			.heightIn(min = height)
			.background(colors.surface, shape)
			.border(1.dp, borderColor, shape)
			.padding(horizontal = 14.dp, vertical = 8.dp),
		enabled = enabled,
		textStyle = textStyle.copy(color = textColor),
		singleLine = singleLine,
		maxLines = maxLines,
		minLines = minLines,
		visualTransformation = visualTransformation,
		interactionSource = interactionSource,
		cursorBrush = SolidColor(colors.primary),
		decorationBox = { inner ->
			MojiOutlinedTextFieldContent(value.isNotEmpty(), placeholder ?: {}, label ?: {})(inner)
		},
	)
}

/**
 * The decoration around the inner field; MojiOutlinedTextField's decorationBox calls it with the
 * inner field.
 */
private class MojiOutlinedTextFieldContent(
	private val hasValue: Boolean,
	private val placeholder: @Composable () -> Unit,
	private val label: @Composable () -> Unit,
) {
	@Composable
	operator fun invoke(inner: @Composable () -> Unit) {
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

/** The hint of an empty field: the label, then the placeholder, on one line. */
private fun MojiOutlinedTextFieldInner(
	placeholder: @Composable () -> Unit,
	label: @Composable () -> Unit,
): @Composable () -> Unit = {
	Row(
		horizontalArrangement = Arrangement.spacedBy(6.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		label()
		placeholder()
	}
}
