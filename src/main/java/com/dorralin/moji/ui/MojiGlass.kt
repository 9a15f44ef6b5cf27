package com.dorralin.moji.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * The app's backdrop: one solid fill in the theme's background color behind everything.
 */
@Composable
fun MojiLiquidBackground(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        content()
    }
}

/** Strong is opaque; Medium and Soft let a little of the backdrop through (see MojiTokens). */
private fun GlassStrength.alpha(): Float = when (this) {
    GlassStrength.Soft -> MojiTokens.GlassAlphaSoft
    GlassStrength.Medium -> MojiTokens.GlassAlphaMedium
    GlassStrength.Strong -> MojiTokens.GlassAlphaStrong
}

/** Uses the same 0.5 luminance threshold as quickNotePalette to tell dark schemes apart. */
@Composable
private fun glassBorderColor(): Color {
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    return MaterialTheme.colorScheme.outlineVariant.copy(
        alpha = if (isDark) MojiTokens.GlassBorderAlphaDark else MojiTokens.GlassBorderAlphaLight,
    )
}

@Composable
fun MojiGlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(MojiTokens.radiusCard),
    strength: GlassStrength = GlassStrength.Medium,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = shape,
        color = MaterialTheme.colorScheme.surface.copy(alpha = strength.alpha()),
        contentColor = MaterialTheme.colorScheme.onSurface,
        border = BorderStroke(1.dp, glassBorderColor()),
        shadowElevation = MojiTokens.glassShadowElevation,
        content = content,
    )
}

/**
 * A glass surface of the given variant; with onClick the whole card is one click target.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(MojiTokens.radiusCard),
    variant: GlassVariant = GlassVariant.Secondary,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    MojiGlassSurface(
        modifier = if (onClick != null) modifier.clip(shape).clickable(onClick = onClick) else modifier,
        shape = shape,
        strength = variant.strength,
        content = content,
    )
}

/**
 * Fills the element with the variant's glass color and edge; circle draws both as a circle.
 */
@Composable
fun Modifier.glassSurface(variant: GlassVariant, circle: Boolean = false): Modifier {
    val shape = if (circle) CircleShape else RoundedCornerShape(MojiTokens.radiusCard)
    return this
        .background(MaterialTheme.colorScheme.surface.copy(alpha = variant.strength.alpha()), shape)
        .border(1.dp, glassBorderColor(), shape)
}

/**
 * The full-width bar behind a screen's top row. The content adds the status bar padding itself.
 */
@Composable
fun MojiGlassTopBar(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.background,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(containerColor.copy(alpha = containerColor.alpha * MojiTokens.GlassAlphaStrong)),
    ) {
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
            content()
        }
    }
}

/**
 * One island in a top bar. An emphasized island is filled with the primary color; without
 * onClick it is not clickable. onClickLabel names the click for accessibility services and
 * contentDescription names the island itself.
 */
@Composable
fun MojiTopBarIsland(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(MojiTokens.radiusPill),
    emphasized: Boolean = false,
    onClickLabel: String? = null,
    onClick: (() -> Unit)? = null,
    contentDescription: String? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val container = if (emphasized) colors.primary else colors.surface.copy(alpha = MojiTokens.GlassAlphaMedium)
    var islandModifier = modifier
        .clip(shape)
        .background(container, shape)
        .border(1.dp, if (emphasized) colors.primary else glassBorderColor(), shape)
    if (onClick != null) {
        islandModifier = islandModifier.clickable(onClickLabel = onClickLabel, onClick = onClick)
    }
    if (contentDescription != null) {
        islandModifier = islandModifier.semantics { this.contentDescription = contentDescription }
    }
    Box(modifier = islandModifier, contentAlignment = Alignment.Center) {
        CompositionLocalProvider(
            LocalContentColor provides if (emphasized) colors.onPrimary else colors.onSurface,
        ) {
            content()
        }
    }
}

/** The style of a section's title in its top bar. */
@Composable
fun TopBarTitleStyle(): TextStyle = MaterialTheme.typography.titleMedium
