package com.dorralin.moji.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object MojiTokens {
    /**
     * 1.0 is fully opaque; Medium and Soft let 2% and 4% of the backdrop through.
     */
    const val GlassAlphaStrong = 1.0f
    const val GlassAlphaMedium = 0.98f
    const val GlassAlphaSoft = 0.96f
    const val GlassBorderAlphaLight = 0.72f
    const val GlassBorderAlphaDark = 0.42f
    /**
     * Zero alpha keeps the glass highlight invisible in both themes.
     */
    const val GlassHighlightAlphaLight = 0f
    const val GlassHighlightAlphaDark = 0f
    const val PanelSurfaceTopAlpha = 0.985f
    const val PanelSurfaceBottomAlpha = 0.95f
    const val SecondaryCardBorderAlpha = 0.9f

    // 普通卡片和容器不使用阴影。
    val GlassShadowElevation = 0.dp

    val RadiusControl = 10.dp
    val RadiusCompactPanel = 12.dp
    val RadiusInput = 14.dp
    val RadiusCard = 18.dp
    val RadiusPopup = 20.dp
    val RadiusDialog = 22.dp
    val RadiusPanel = 24.dp
    val RadiusPanelLarge = 28.dp
    /**
     * Far above half of any height here; Compose rounded shapes clamp the corner radius, so both
     * ends become full semicircles.
     */
    val RadiusPill = 999.dp

    val Space1 = 4.dp
    val Space2 = 8.dp
    val Space3 = 12.dp
    val Space4 = 16.dp
    val Space6 = 24.dp
    val Space8 = 32.dp

    const val DurationFastMs = 120
    const val DurationNormalMs = 190
    const val DurationSlowMs = 280

    val MinimumTouchTarget = 48.dp   // 大多数可点击区域的最小触控尺寸
    val ControlHeight = 44.dp
    val ControlHeightCompact = 36.dp
    val InputHeight = 50.dp

    // 兼容别名。
    val RadiusSmall = RadiusControl
    /**
     * Retuning a target moves every alias that points at it.
     */
    val RadiusMedium = RadiusInput
    val RadiusLarge = RadiusCard

    val PopupMenuWidthCompact = 100.dp

    const val PanelRevealDurationMs = 240
    val PanelRevealOffset = 44.dp
    val TopBarHeight = 48.dp

    val LoadingIndicatorSize = 22.dp
    val LoadingStrokeWidth = 2.dp

    val SheetHorizontalPadding = 16.dp
    val SheetTextHorizontalInset = 4.dp
    val SheetVerticalPadding = 6.dp
    val SheetBottomPadding = 16.dp
    val SheetSectionSpacing = 8.dp
    val SheetItemSpacing = 6.dp
    val SheetSimpleRowHeight = 48.dp
    val SheetDragHandleWidth = 34.dp
    val SheetDragHandleHeight = 4.dp
    /**
     * With the 4dp handle, the handle block takes 6 + 4 + 4 = 14dp vertically.
     */
    val SheetDragHandleTopPadding = 6.dp
    val SheetDragHandleBottomPadding = 4.dp

    /**
     * Resolves through RadiusMedium to RadiusInput, 14dp. Aliases stay below their targets because
     * object properties initialize in textual order.
     */
    val InputRadius = RadiusMedium
    val InputSpacing = 12.dp

    val IconSmall = 18.dp
    val IconMedium = 20.dp
    val IconBox = 36.dp

    val DialogRadius = RadiusDialog

    val SecondaryPageHorizontalPadding = 18.dp
    val SecondaryPageTopPadding = 8.dp
    val SecondaryPageBottomPadding = 16.dp
    val SecondaryPageSectionSpacing = 18.dp
    /**
     * Resolves through RadiusLarge to RadiusCard, 18dp.
     */
    val SecondaryCardRadius = RadiusLarge
    val SecondaryCardBorderWidth = 1.dp
    /**
     * Secondary cards keep 1dp elevation, unlike the zero-shadow default above.
     */
    val SecondaryCardElevation = 1.dp
    val SecondaryCardHorizontalPadding = 16.dp
    val SecondaryCardVerticalPadding = 18.dp
    val SecondarySectionTitleSpacing = 9.dp
    val SecondarySectionIndicatorWidth = 3.dp
    val SecondarySectionIndicatorHeight = 16.dp
    val SecondarySectionIndicatorRadius = 2.dp
    val SecondarySectionSubtitleInset = 12.dp
    val SecondarySectionContentSpacing = 8.dp
    val SecondarySectionTitleLetterSpacing = 0.1.sp

    val FontSizeSecondarySectionTitle = 15.sp
    val LineHeightSecondarySectionTitle = 20.sp
    val FontSizeSecondaryRowTitle = 14.sp
    val LineHeightSecondaryRowTitle = 20.sp
    val FontSizeControl = 13.sp
    val LineHeightControl = 18.sp
    val FontSizeCaption = 12.sp
    val LineHeightCaption = 18.sp
    val FontSizeThemeLabel = 11.5.sp
    val LineHeightThemeLabel = 15.sp
}
