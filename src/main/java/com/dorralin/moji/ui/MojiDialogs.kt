/*
 * Wraps Material dialogs and bottom sheets in the app's shapes and colors. Each wrapper passes its
 * arguments through to AlertDialog, Dialog, Button, TextButton or ModalBottomSheet and adds
 * MojiTokens radii, surface colors and, where the target takes it, zero tonal elevation. The
 * second MojiAlertDialog only renames its parameters and calls the first, so the styling lives in
 * one overload. MojiModalBottomSheet uses MojiSheetDragHandle as its default handle, and
 * MojiDialogHeading and MojiSheetTitle supply title text that matches. Dismissal is left to the
 * caller through the onDismiss or onDismissRequest callbacks.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.contentColorFor
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * The app's alert dialog: the Material dialog with the app's radius and surface color.
 */
@Composable
fun MojiAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    // Zero tonal elevation keeps the container at the plain surface color, because Material 3
    // otherwise blends a tint into a surface-colored container as its elevation rises.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = RoundedCornerShape(MojiTokens.dialogRadius),
        containerColor = MaterialTheme.colorScheme.surface,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        tonalElevation = 0.dp,
    )
}

/** The same dialog for callers that name the slots content, confirm and dismiss. */
@Composable
fun MojiAlertDialog(
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    content: @Composable () -> Unit,
    confirm: @Composable () -> Unit,
    dismiss: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The parameter names differ from the first overload, so named calls pick the right one. For
    // example, a call that names onDismiss, title, content and confirm lands here and maps content
    // to text. A null dismiss leaves out the dismiss button.
    MojiAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirm,
        modifier = modifier,
        dismissButton = dismiss,
        title = title,
        text = content,
    )
}

/**
 * A text button in a dialog's action row. label defaults to text, so callers may name either.
 * Destructive and emphasized actions are drawn in the error color, primary ones in bold primary,
 * and cancelling ones (secondary, isCancel, dismissive, muted) in the muted text color.
 */
@Composable
fun MojiDialogTextAction(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    emphasized: Boolean = false,
    isPrimary: Boolean = false,
    destructive: Boolean = false,
    secondary: Boolean = false,
    isCancel: Boolean = false,
    dismissive: Boolean = false,
    muted: Boolean = false,
    label: String = text,
) {
    val colors = MaterialTheme.colorScheme
    // The order of the checks sets precedence. Destructive or emphasized wins over every
    // cancelling flag, so destructive = true with isCancel = true is drawn in the error color.
    // With none of the flags set, the color is primary.
    val color = when {
        destructive || emphasized -> colors.error
        secondary || isCancel || dismissive || muted -> colors.onSurfaceVariant
        else -> colors.primary
    }
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // An explicit color on Text overrides the button's own disabled color, so the 0.38 alpha
        // dims it by hand. Weight is judged apart from color: isPrimary with secondary gives muted
        // SemiBold text. If the caller names neither text nor label, the label is empty.
        Text(
            label,
            color = if (enabled) color else color.copy(alpha = 0.38f),
            fontWeight = if (isPrimary || emphasized || destructive) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

/** A filled pill button for a dialog action whose content is more than a word. */
@Composable
fun MojiDialogActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Only the pill shape changes, and the Material Button defaults cover the colors, padding and
    // height.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(MojiTokens.radiusPill),
        content = content,
    )
}

/** A small dialog whose content stacks in one column; the caller adds its own actions. */
@Composable
fun MojiCompactDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The dialog keeps the platform default width, so fillMaxWidth fills that width rather than
    // the whole screen. A back press or a tap outside calls onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(MojiTokens.dialogRadius),
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ) {
            // The padding sits inside the Surface, so the rounded surface color reaches the edges,
            // and children are spaced by space3 with no gap before the first one.
            Column(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(MojiTokens.space3),
                content = content,
            )
        }
    }
}

/**
 * A dialog title in titleMedium. The caller's modifier comes first, so the caller's padding lies
 * outside the space1 inset.
 */
@Composable
fun MojiDialogHeading(title: String, modifier: Modifier = Modifier) {
    Text(
        title,
        modifier = modifier.padding(horizontal = MojiTokens.space1),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.onSurface,
    )
}

/** The Material sheet with the app's radius, surface color and a slim drag handle. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MojiModalBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(),
    shape: Shape = RoundedCornerShape(topStart = MojiTokens.radiusPanelLarge, topEnd = MojiTokens.radiusPanelLarge),
    containerColor: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = contentColorFor(containerColor),
    scrimColor: Color = BottomSheetDefaults.ScrimColor,
    tonalElevation: Dp = 0.dp,
    dragHandle: (@Composable () -> Unit)? = { MojiSheetDragHandle() },
    content: @Composable ColumnScope.() -> Unit,
) {
    // Every parameter passes straight through. The defaults above give the app's top corner
    // radius, the surface color with its content color, zero tonal elevation and the app's drag
    // handle. A dragHandle of null removes the handle.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = sheetState,
        shape = shape,
        containerColor = containerColor,
        contentColor = contentColor,
        tonalElevation = tonalElevation,
        scrimColor = scrimColor,
        dragHandle = dragHandle,
        content = content,
    )
}

/**
 * A pill in the outline color whose size and top and bottom spacing all come from MojiTokens.
 */
@Composable
private fun MojiSheetDragHandle() {
    Box(
        modifier = Modifier
            .padding(top = MojiTokens.sheetDragHandleTopPadding, bottom = MojiTokens.sheetDragHandleBottomPadding)
            .size(width = MojiTokens.sheetDragHandleWidth, height = MojiTokens.sheetDragHandleHeight)
            .background(MaterialTheme.colorScheme.outline, RoundedCornerShape(MojiTokens.radiusPill)),
    )
}

/** A sheet's title, with an optional muted line under it. */
@Composable
fun MojiSheetTitle(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
) {
    // Title and subtitle are 2dp apart and start-aligned within the sheet's text inset.
    Column(
        modifier = modifier.padding(horizontal = MojiTokens.sheetTextHorizontalInset, vertical = MojiTokens.sheetVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
        // Only a null subtitle is left out. An empty string still takes a slot in the column,
        // along with its 2dp gap.
        if (subtitle != null) {
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
