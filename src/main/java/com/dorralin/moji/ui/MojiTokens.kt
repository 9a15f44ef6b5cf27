/*
 * Holds the fixed design values shared by the Compose UI: alpha fractions, corner radii, spacing
 * steps, animation durations, control heights and text sizes. Every member is a read-only value,
 * so there is no mutable state and no call order to keep. Several members copy others, so changing
 * the target also changes what reads through them.
 */
package com.dorralin.moji.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object MojiTokens {
    /**
     * Alphas are fractions from 0 to 1, where 1.0 is fully opaque; strong, medium and soft step
     * down 1.0, 0.98, 0.96.
     */
    const val GlassAlphaStrong = 1.0f
    const val GlassAlphaMedium = 0.98f
    const val GlassAlphaSoft = 0.96f
    const val GlassBorderAlphaLight = 0.72f
    const val GlassBorderAlphaDark = 0.42f
    /**
     * Both highlight alphas are 0, so a highlight drawn with either is fully transparent in light
     * and dark themes.
     */
    const val GlassHighlightAlphaLight = 0f
    const val GlassHighlightAlphaDark = 0f
    /**
     * The top surface alpha is 0.035 higher than the bottom one, 0.985 against 0.95.
     */
    const val PanelSurfaceTopAlpha = 0.985f
    const val PanelSurfaceBottomAlpha = 0.95f
    const val SecondaryCardBorderAlpha = 0.9f

    // 普通卡片和容器不使用阴影。
    val glassShadowElevation = 0.dp

    val radiusControl = 10.dp
    val radiusCompactPanel = 12.dp
    val radiusInput = 14.dp
    val radiusCard = 18.dp
    val radiusPopup = 20.dp
    val radiusDialog = 22.dp
    val radiusPanel = 24.dp
    val radiusPanelLarge = 28.dp
    /**
     * 999dp is far more than half of any height here, such as 25dp for inputHeight, so corners
     * rounded with it meet as a full pill end.
     */
    val radiusPill = 999.dp

    val space1 = 4.dp
    val space2 = 8.dp
    val space3 = 12.dp
    val space4 = 16.dp
    val space6 = 24.dp
    val space8 = 32.dp

    /**
     * Durations are plain Int milliseconds, the type Compose tween takes for durationMillis.
     */
    const val DurationFastMs = 120
    const val DurationNormalMs = 190
    const val DurationSlowMs = 280

    val minimumTouchTarget = 48.dp   // 大多数可点击区域的最小触控尺寸
    /**
     * Both control heights are below minimumTouchTarget, so a tap area sized from them alone is
     * 4dp or 12dp short of 48dp.
     */
    val controlHeight = 44.dp
    val controlHeightCompact = 36.dp
    val inputHeight = 50.dp

    // 兼容别名。
    val radiusSmall = radiusControl
    val radiusMedium = radiusInput
    val radiusLarge = radiusCard

    val popupMenuWidthCompact = 100.dp

    /**
     * At 240ms this sits between DurationNormalMs 190 and DurationSlowMs 280.
     */
    const val PanelRevealDurationMs = 240
    val panelRevealOffset = 44.dp
    val topBarHeight = 48.dp

    val loadingIndicatorSize = 22.dp
    val loadingStrokeWidth = 2.dp

    val sheetHorizontalPadding = 16.dp
    val sheetTextHorizontalInset = 4.dp
    val sheetVerticalPadding = 6.dp
    val sheetBottomPadding = 16.dp
    val sheetSectionSpacing = 8.dp
    val sheetItemSpacing = 6.dp
    val sheetSimpleRowHeight = 48.dp
    val sheetDragHandleWidth = 34.dp
    val sheetDragHandleHeight = 4.dp
    val sheetDragHandleTopPadding = 6.dp
    val sheetDragHandleBottomPadding = 4.dp

    /**
     * Resolves through radiusMedium to radiusInput, 14dp. Aliases stay below their targets because
     * object properties initialize in textual order.
     */
    val inputRadius = radiusMedium
    val inputSpacing = 12.dp

    val iconSmall = 18.dp
    val iconMedium = 20.dp
    val iconBox = 36.dp

    val dialogRadius = radiusDialog

    val secondaryPageHorizontalPadding = 18.dp
    val secondaryPageTopPadding = 8.dp
    val secondaryPageBottomPadding = 16.dp
    val secondaryPageSectionSpacing = 18.dp
    /**
     * Resolves through radiusLarge to radiusCard, 18dp.
     */
    val secondaryCardRadius = radiusLarge
    val secondaryCardBorderWidth = 1.dp
    /**
     * Unlike glassShadowElevation at 0dp, secondary cards get a 1dp elevation.
     */
    val secondaryCardElevation = 1.dp
    val secondaryCardHorizontalPadding = 16.dp
    val secondaryCardVerticalPadding = 18.dp
    val secondarySectionTitleSpacing = 9.dp
    val secondarySectionIndicatorWidth = 3.dp
    val secondarySectionIndicatorHeight = 16.dp
    val secondarySectionIndicatorRadius = 2.dp
    val secondarySectionSubtitleInset = 12.dp
    val secondarySectionContentSpacing = 8.dp
    val secondarySectionTitleLetterSpacing = 0.1.sp

    val fontSizeSecondarySectionTitle = 15.sp
    val lineHeightSecondarySectionTitle = 20.sp
    val fontSizeSecondaryRowTitle = 14.sp
    val lineHeightSecondaryRowTitle = 20.sp
    val fontSizeControl = 13.sp
    val lineHeightControl = 18.sp
    val fontSizeCaption = 12.sp
    val lineHeightCaption = 18.sp
    /**
     * An 11.5sp font on a 15sp line height leaves 3.5sp of leading.
     */
    val fontSizeThemeLabel = 11.5.sp
    val lineHeightThemeLabel = 15.sp
}
