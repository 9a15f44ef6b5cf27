/*
 * Draws the app's small shared controls: a spinner, a button with a loading state, two status
 * pills and two selection markers. Each one is a stateless composable that reads sizes and radii
 * from MojiTokens and colors from MaterialTheme.colorScheme when it composes, and reports taps
 * only through the callbacks it is given. Loading and selection state stay with the caller, which
 * passes the current value in on each recomposition. LoadingButton builds one label lambda and
 * hands it to whichever Material button its style picks, so both styles show the same content.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The app's spinner, sized by MojiTokens. */
@Composable
fun MojiLoading(modifier: Modifier = Modifier) {
    // The caller's modifier comes before the token size, so a size the caller sets wins over
    // loadingIndicatorSize, because the outer size constraint bounds the inner one.
    CircularProgressIndicator(
        modifier = modifier.size(MojiTokens.loadingIndicatorSize),
        strokeWidth = MojiTokens.loadingStrokeWidth,
    )
}

/**
 * LoadingButton's when has one branch for each value, so a new value needs its own branch there.
 */
enum class LoadingButtonStyle { Primary, Secondary }

/**
 * A button that swaps its icon for a spinner while loading. Primary is filled, Secondary
 * outlined.
 */
@Composable
fun LoadingButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    loading: Boolean = false,
    enabled: Boolean = true,
    style: LoadingButtonStyle = LoadingButtonStyle.Primary,
) {
    // Both branches share this shape and padding, so the filled and outlined buttons have the same
    // outline and inset and differ only in fill.
    val shape = RoundedCornerShape(MojiTokens.radiusInput)
    val padding = PaddingValues(horizontal = MojiTokens.space3)
    // The label is called inside the chosen button's row content, so the spinner or icon, the
    // spacer and the text sit in one row. Loading does not change enabled, so taps still reach
    // onClick unless the caller also passes enabled = false.
    val label: @Composable () -> Unit = {
        if (loading) {
            // LocalContentColor.current gives the spinner the button's own content color, which
            // the button changes when it is disabled and which differs between the filled and
            // outlined styles.
            CircularProgressIndicator(
                modifier = Modifier.size(MojiTokens.iconSmall),
                strokeWidth = MojiTokens.loadingStrokeWidth,
                color = LocalContentColor.current,
            )
            // The same spacer follows the spinner and the icon, so the text keeps one offset in
            // both cases. With neither of them the text starts right at the padding.
            Spacer(Modifier.width(MojiTokens.space2))
        } else if (icon != null) {
            // The icon has no description because the text beside it already names the button.
            Icon(icon, contentDescription = null, modifier = Modifier.size(MojiTokens.iconSmall))
            Spacer(Modifier.width(MojiTokens.space2))
        }
        Text(text, maxLines = 1)
    }
    // A style of Primary gives a filled Button and Secondary an OutlinedButton. Both have the same
    // height, shape, padding and label.
    when (style) {
        LoadingButtonStyle.Primary -> Button(
            onClick = onClick,
            modifier = modifier.height(MojiTokens.controlHeight),
            enabled = enabled,
            shape = shape,
            contentPadding = padding,
        ) { label() }
        LoadingButtonStyle.Secondary -> OutlinedButton(
            onClick = onClick,
            modifier = modifier.height(MojiTokens.controlHeight),
            enabled = enabled,
            shape = shape,
            contentPadding = padding,
        ) { label() }
    }
}

/** A small pill: primary tones when positive, error tones otherwise. */
@Composable
fun UpdateStatusChip(text: String, positive: Boolean, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(MojiTokens.radiusPill),
        color = if (positive) colors.primaryContainer else colors.error.copy(alpha = 0.12f),
        contentColor = if (positive) colors.onPrimaryContainer else colors.error,
    ) {
        // The 2dp vertical padding keeps the pill thin, and maxLines = 1 keeps it at one line
        // however long the text is.
        Text(
            text,
            modifier = Modifier.padding(horizontal = MojiTokens.space2, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/** A small neutral pill beside an account's status. */
@Composable
fun AccountMiniStatusChip(text: String, modifier: Modifier = Modifier) {
    // This chip has no positive or negative state and always uses the surfaceVariant pair.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(MojiTokens.radiusPill),
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = MojiTokens.space2, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}

/**
 * The round check of a selectable item: filled primary with a check when selected, an outlined
 * circle otherwise. A tap calls onToggle.
 */
@Composable
fun SelectionCheck(selected: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    // Size comes first so the tap target is exactly 22dp. The clip comes before clickable so the
    // ripple stays inside the circle, and background and border both use CircleShape so the fill
    // and the ring match.
    Box(
        modifier = modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (selected) colors.primary else colors.surface, CircleShape)
            .border(1.5.dp, if (selected) colors.primary else colors.outline, CircleShape)
            .clickable(role = Role.Checkbox, onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        // Only the selected state draws the icon and its content description, and the Checkbox
        // role on the box tells accessibility services what the control is.
        if (selected) {
            Icon(Icons.Filled.Check, contentDescription = "已选", tint = colors.onPrimary, modifier = Modifier.size(15.dp))
        }
    }
}

/** The small square marker of a row in a compact choice list. */
@Composable
fun CompactChoiceMarker(selected: Boolean, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    // A 7dp radius on a 20dp box gives a rounded square rather than SelectionCheck's circle.
    val shape = RoundedCornerShape(7.dp)
    // This box has no click handler and its icon has a null description, so it only draws; taps
    // and meaning come from whatever holds it.
    Box(
        modifier = modifier
            .size(20.dp)
            .background(if (selected) colors.primary else colors.surface, shape)
            .border(1.5.dp, if (selected) colors.primary else colors.outline, shape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Icon(Icons.Filled.Check, contentDescription = null, tint = colors.onPrimary, modifier = Modifier.size(14.dp))
        }
    }
}
