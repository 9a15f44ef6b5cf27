/*
 * Builds full-screen secondary pages over the settings, along with the cards, sections, labels,
 * fields and actions placed in them. MojiSecondaryPage opens a Dialog without the platform default
 * width and fills it with the background color. It lays out a fixed top row above a weighted,
 * scrolling column that holds the caller's content. The other composables take their sizes from
 * MojiTokens and their colors from the theme, and stack in whatever column holds them. The caller
 * owns visibility: the page shows for as long as it is composed, and onDismiss is its only signal
 * that it should close.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * A full-screen page over the settings: a back action naming the page it returns to, the title,
 * and a scrolling column of content. Back and the back action both call onDismiss. backTitle
 * defaults to backLabel, so callers may name either.
 */
@Composable
fun MojiSecondaryPage(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    backLabel: String = "返回",
    backTitle: String = backLabel,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With usePlatformDefaultWidth = false the Surface can fill the whole window width instead of
    // the inset dialog width. The system back press reaches onDismiss through onDismissRequest.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ) {
            // systemBarsPadding insets both the top row and the scrolling content, so neither sits
            // under the status or navigation bars.
            Column(Modifier.fillMaxSize().systemBarsPadding()) {
                // A Box rather than a Row lets the title center on the full width of the bar
                // instead of on the space left beside the back button.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(MojiTokens.topBarHeight)
                        .padding(horizontal = MojiTokens.space1),
                ) {
                    // The back action calls the same onDismiss as the system back press, so both
                    // close the page the same way.
                    TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterStart)) {
                        // The icon has no description because backTitle beside it names the
                        // action.
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null,
                            modifier = Modifier.size(MojiTokens.iconMedium),
                        )
                        Spacer(Modifier.width(MojiTokens.space1))
                        Text(backTitle, maxLines = 1)
                    }
                    // The 96dp padding on both sides keeps the centered title clear of the back
                    // button, and a title that still does not fit ends in an ellipsis on one line.
                    Text(
                        title,
                        modifier = Modifier.align(Alignment.Center).padding(horizontal = 96.dp),
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // weight(1f) gives this column the height left after the top row, which
                // verticalScroll needs to be bounded. Scroll comes before padding, so the padding
                // lies inside the scrolled content and the bottom padding only shows once the user
                // scrolls to the end.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(
                            start = MojiTokens.secondaryPageHorizontalPadding,
                            end = MojiTokens.secondaryPageHorizontalPadding,
                            top = MojiTokens.secondaryPageTopPadding,
                            bottom = MojiTokens.secondaryPageBottomPadding,
                        ),
                    verticalArrangement = Arrangement.spacedBy(MojiTokens.secondaryPageSectionSpacing),
                    content = content,
                )
            }
        }
    }
}

/** The one card of a secondary page; its children stack with the section spacing. */
@Composable
fun MojiSecondarySingleCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A full-width card whose border is outlineVariant at a token alpha, with token elevation.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(MojiTokens.secondaryCardRadius),
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
        border = BorderStroke(
            MojiTokens.secondaryCardBorderWidth,
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = MojiTokens.SecondaryCardBorderAlpha),
        ),
        shadowElevation = MojiTokens.secondaryCardElevation,
    ) {
        // Children inside the card are separated by MojiTokens.inputSpacing, and the card's
        // padding comes from the secondaryCard tokens.
        Column(
            modifier = Modifier.padding(
                horizontal = MojiTokens.secondaryCardHorizontalPadding,
                vertical = MojiTokens.secondaryCardVerticalPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(MojiTokens.inputSpacing),
            content = content,
        )
    }
}

/**
 * A titled group on a secondary page: a short primary bar before the title, an optional muted
 * line under it, then the content. body defaults to description, so callers may name either.
 */
@Composable
fun MojiSecondarySection(
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    body: String? = description,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The spacing between the title row, the body and the content comes from
    // secondarySectionContentSpacing.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MojiTokens.secondarySectionContentSpacing),
    ) {
        // The indicator bar, a spacer and the title are centered vertically in one row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(MojiTokens.secondarySectionIndicatorWidth, MojiTokens.secondarySectionIndicatorHeight)
                    .background(
                        MaterialTheme.colorScheme.primary,
                        RoundedCornerShape(MojiTokens.secondarySectionIndicatorRadius),
                    ),
            )
            Spacer(Modifier.width(MojiTokens.secondarySectionTitleSpacing))
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = MojiTokens.fontSizeSecondarySectionTitle,
                lineHeight = MojiTokens.lineHeightSecondarySectionTitle,
                letterSpacing = MojiTokens.secondarySectionTitleLetterSpacing,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // An explicit body wins over description. For example, description = "a" with body = "b"
        // shows "b", and passing description alone shows it as body. The line is skipped only when
        // the result is null.
        if (body != null) {
            Text(
                body,
                modifier = Modifier.padding(start = MojiTokens.secondarySectionSubtitleInset),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The caller's content follows the title and the body and uses the same column spacing.
        content()
    }
}

/**
 * A label in labelLarge and the muted color, inset by space1 from the start.
 */
@Composable
fun MojiSecondaryFieldLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(start = MojiTokens.space1),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** A full-width MojiOutlinedTextField with an optional plain-text placeholder. */
@Composable
fun MojiSecondaryInputField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    placeholder: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // The placeholder slot is filled only when placeholder is not null, and the text it gets stays
    // on one line, ending in an ellipsis when it is too long.
    MojiOutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        placeholder = placeholder?.let { text -> { Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis) } },
        singleLine = singleLine,
        visualTransformation = visualTransformation,
    )
}

/**
 * Same height and corner radius as LoadingButton's Primary style, with no icon or loading state
 * and the Material default content padding.
 */
@Composable
fun MojiSecondaryPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(MojiTokens.controlHeight),
        enabled = enabled,
        shape = RoundedCornerShape(MojiTokens.radiusInput),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/** A plain text action in the primary color. */
@Composable
fun MojiSecondaryTextLinkAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // When disabled, the text switches to onSurfaceVariant rather than being dimmed by alpha.
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Text(label, color = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A text action in the error color; isPrimary makes it bold. */
@Composable
fun MojiSecondaryDangerTextAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isPrimary: Boolean = false,
) {
    // When disabled, the error color gives way to onSurfaceVariant, and the weight still follows
    // isPrimary.
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Text(
            label,
            color = if (enabled) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (isPrimary) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}
