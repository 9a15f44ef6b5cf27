/*
 * Builds the app's Material 3 theme from a chosen palette, a light or dark mode and an optional UI
 * font. MojiTheme turns the mode into a dark flag and picks that palette's light or dark
 * PaletteColors. It expands them into a full ColorScheme, blending the surface-container tones,
 * and installs it with fixed shapes and a typography whose font family is swapped in.
 * quickNotePalette and mojiStarColor read the installed scheme back and judge dark versus light
 * from its background luminance, so they need an enclosing MaterialTheme. The two enums map
 * persisted strings to choices and fall back to a default.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The defaults give TEAL in SYSTEM mode, and a null family ends up as SansSerif through
 * mojiTypography.
 */
@Composable
fun MojiTheme(
    palette: MojiPalette = MojiPalette.TEAL,
    mode: MojiThemeMode = MojiThemeMode.SYSTEM,
    family: FontFamily? = null,
    content: @Composable () -> Unit,
) {
    // Computed once so that both the choice of color rows and the scheme builder get the same
    // flag. Passing them different values would put light rows into a dark scheme, or the reverse.
    val useDark = resolvedDarkTheme(mode)
    MaterialTheme(
        colorScheme = (if (useDark) palette.darkColors() else palette.lightColors()).scheme(isDark = useDark),
        shapes = MojiShapes,
        typography = mojiTypography(family),
        content = content,
    )
}

/**
 * Returns a copy of MojiTypography in which each of the fifteen styles keeps its size, weight,
 * line height and spacing but takes the given family; for example titleMedium stays 16.sp SemiBold
 * over 22.sp. A style left out of this copy would keep the SansSerif base.
 */
fun mojiTypography(uiFont: FontFamily?): Typography {
    // Null means no custom font; SansSerif is what the base styles already use, so the result then
    // equals MojiTypography.
    val family = uiFont ?: FontFamily.SansSerif
    return MojiTypography.copy(
        displayLarge = MojiTypography.displayLarge.copy(fontFamily = family),
        displayMedium = MojiTypography.displayMedium.copy(fontFamily = family),
        displaySmall = MojiTypography.displaySmall.copy(fontFamily = family),
        headlineLarge = MojiTypography.headlineLarge.copy(fontFamily = family),
        headlineMedium = MojiTypography.headlineMedium.copy(fontFamily = family),
        headlineSmall = MojiTypography.headlineSmall.copy(fontFamily = family),
        titleLarge = MojiTypography.titleLarge.copy(fontFamily = family),
        titleMedium = MojiTypography.titleMedium.copy(fontFamily = family),
        titleSmall = MojiTypography.titleSmall.copy(fontFamily = family),
        bodyLarge = MojiTypography.bodyLarge.copy(fontFamily = family),
        bodyMedium = MojiTypography.bodyMedium.copy(fontFamily = family),
        bodySmall = MojiTypography.bodySmall.copy(fontFamily = family),
        labelLarge = MojiTypography.labelLarge.copy(fontFamily = family),
        labelMedium = MojiTypography.labelMedium.copy(fontFamily = family),
        labelSmall = MojiTypography.labelSmall.copy(fontFamily = family),
    )
}

/**
 * Composable because the SYSTEM case reads the device setting through isSystemInDarkTheme, so the
 * theme follows a system switch on recomposition. LIGHT and DARK ignore the device setting.
 */
@Composable
fun resolvedDarkTheme(mode: MojiThemeMode): Boolean = when (mode) {
    MojiThemeMode.SYSTEM -> isSystemInDarkTheme()
    MojiThemeMode.LIGHT -> false
    MojiThemeMode.DARK -> true
}

/**
 * Each row set is passed by position, fourteen colors in PaletteColors field order, so a swapped
 * value silently lands in the wrong role. The when covers every MojiPalette entry, so a new entry
 * fails to compile until it gets rows here and in darkColors.
 */
private fun MojiPalette.lightColors(): PaletteColors = when (this) {
    MojiPalette.TEAL -> PaletteColors(
        Color(0xFF315B4E), Color(0xFFFFFFFF), Color(0xFFDCEAE3), Color(0xFF17372E),
        Color(0xFFC66A50), Color(0xFFF5DED6), Color(0xFF914A38), Color(0xFFF5F7F3),
        Color(0xFFFFFFFF), Color(0xFFF0F3EF), Color(0xFF202925), Color(0xFF65706A),
        Color(0xFFE1E6E0), Color(0xFFEDF0EB),
    )
    MojiPalette.WARM -> PaletteColors(
        Color(0xFF93614D), Color(0xFFFFFFFF), Color(0xFFF0DFD2), Color(0xFF4C2B20),
        Color(0xFFA85F48), Color(0xFFF5E2D9), Color(0xFF6F3324), Color(0xFFF6F4EE),
        Color(0xFFFFFDF8), Color(0xFFF0ECE4), Color(0xFF382F29), Color(0xFF71645B),
        Color(0xFFE3DED4), Color(0xFFEEE9E1),
    )
    MojiPalette.MOON -> PaletteColors(
        Color(0xFF68749D), Color(0xFFFFFFFF), Color(0xFFE4E6F2), Color(0xFF30354F),
        Color(0xFFA4647F), Color(0xFFF2E2E9), Color(0xFF623449), Color(0xFFF4F6F9),
        Color(0xFFFFFFFF), Color(0xFFEEF1F5), Color(0xFF303343), Color(0xFF696B7C),
        Color(0xFFDFE4EA), Color(0xFFE9EDF2),
    )
    MojiPalette.SEAL -> PaletteColors(
        Color(0xFFA13226), Color(0xFFFFFFFF), Color(0xFFF4D9D3), Color(0xFF541912),
        Color(0xFF9A7038), Color(0xFFF3E5C9), Color(0xFF5C431D), Color(0xFFEDE4E2),
        Color(0xFFFFF9F6), Color(0xFFF7EEEC), Color(0xFF392625), Color(0xFF735A55),
        Color(0xFFDFCBC7), Color(0xFFEFDDD9),
    )
}

/**
 * Dark counterparts of lightColors, in the same fourteen-argument positional order; each palette
 * needs an entry in both functions.
 */
private fun MojiPalette.darkColors(): PaletteColors = when (this) {
    MojiPalette.TEAL -> PaletteColors(
        Color(0xFF86B9A6), Color(0xFF10231C), Color(0xFF263C34), Color(0xFFDCEFE5),
        Color(0xFFDF856B), Color(0xFF3C2924), Color(0xFFFFDBCE), Color(0xFF101512),
        Color(0xFF1B211D), Color(0xFF242C27), Color(0xFFEEF1EB), Color(0xFFB1BBB4),
        Color(0xFF303A34), Color(0xFF27302B),
    )
    MojiPalette.WARM -> PaletteColors(
        Color(0xFFD39A78), Color(0xFF2D1712), Color(0xFF4A3029), Color(0xFFFFE1D2),
        Color(0xFFE09A78), Color(0xFF493027), Color(0xFFFFE0D2), Color(0xFF12100F),
        Color(0xFF1D1917), Color(0xFF28221F), Color(0xFFF1E7DC), Color(0xFFC1AEA1),
        Color(0xFF38302B), Color(0xFF2C2622),
    )
    MojiPalette.MOON -> PaletteColors(
        Color(0xFFAAB5EB), Color(0xFF232742), Color(0xFF303452), Color(0xFFE4E8FF),
        Color(0xFFD090AA), Color(0xFF452D3B), Color(0xFFFFD9E7), Color(0xFF11131A),
        Color(0xFF1A1D26), Color(0xFF232733), Color(0xFFE8E8F5), Color(0xFFB1B3C8),
        Color(0xFF303746), Color(0xFF272D3A),
    )
    MojiPalette.SEAL -> PaletteColors(
        Color(0xFFEE8067), Color(0xFF4D140B), Color(0xFF542421), Color(0xFFFFDAD2),
        Color(0xFFD2AC66), Color(0xFF44351F), Color(0xFFF6E1B8), Color(0xFF1B1011),
        Color(0xFF29191A), Color(0xFF351F20), Color(0xFFF6EAE5), Color(0xFFD1B7B0),
        Color(0xFF5B3939), Color(0xFF42272A),
    )
}

/**
 * Blends from the base tone (background in dark mode, surfaceVariant in light mode)
 * toward surface; level is clamped to 0..1.
 */
private fun PaletteColors.containerSurface(isDark: Boolean, level: Float): Color =
    lerp(if (isDark) background else surfaceVariant, surface, level.coerceIn(0f, 1f))

/**
 * Expands the fourteen palette colors into a full Material scheme. The secondary container slots
 * reuse the primary container pair, and tertiary reuses secondary. onSecondary, the tertiary
 * containers and error are fixed values shared by every palette within a mode. The surface
 * container tones are blended by containerSurface rather than stored.
 */
private fun PaletteColors.scheme(isDark: Boolean): ColorScheme = if (isDark) {
    // In dark mode the blend starts at background, so a higher level sits closer to surface:
    // Lowest 0.16, Low 0.34, plain 0.48, High 0.62, Highest 0.76, with surfaceBright at 0.72 and
    // surfaceDim equal to background. For example, surfaceContainer takes 52% background and 48%
    // surface per channel.
    darkColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        secondary = secondary,
        onSecondary = Color(0xFF2D1712),
        secondaryContainer = primaryContainer,
        onSecondaryContainer = onPrimaryContainer,
        tertiary = secondary,
        tertiaryContainer = Color(0xFF4E4631),
        onTertiaryContainer = Color(0xFFEBDCB0),
        background = background,
        onBackground = onSurface,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = onSurfaceVariant,
        error = Color(0xFFF2A7A5),
        outline = outline,
        outlineVariant = outlineVariant,
        surfaceBright = containerSurface(true, 0.72f),
        surfaceDim = background,
        surfaceContainer = containerSurface(true, 0.48f),
        surfaceContainerHigh = containerSurface(true, 0.62f),
        surfaceContainerHighest = containerSurface(true, 0.76f),
        surfaceContainerLow = containerSurface(true, 0.34f),
        surfaceContainerLowest = containerSurface(true, 0.16f),
    )
} else {
    // In light mode the blend starts at surfaceVariant, so the ladder runs the other way. Lowest
    // at 0.88 sits nearest surface and Highest at 0.30 nearest surfaceVariant, surfaceDim at 0.06
    // is almost pure surfaceVariant, and surfaceBright is surface itself. Keep this inversion in
    // mind when retuning the levels for only one mode.
    lightColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        secondary = secondary,
        onSecondary = Color.White,
        secondaryContainer = primaryContainer,
        onSecondaryContainer = onPrimaryContainer,
        tertiary = secondary,
        tertiaryContainer = Color(0xFFF5E6A8),
        onTertiaryContainer = Color(0xFF27332F),
        background = background,
        onBackground = onSurface,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = onSurfaceVariant,
        error = Color(0xFFB44F4D),
        outline = outline,
        outlineVariant = outlineVariant,
        surfaceBright = surface,
        surfaceDim = containerSurface(false, 0.06f),
        surfaceContainer = containerSurface(false, 0.62f),
        surfaceContainerHigh = containerSurface(false, 0.48f),
        surfaceContainerHighest = containerSurface(false, 0.30f),
        surfaceContainerLow = containerSurface(false, 0.74f),
        surfaceContainerLowest = containerSurface(false, 0.88f),
    )
}

/**
 * Light note backgrounds. Index i here pairs with index i in QuickNoteTintsDark, so a note keeps
 * the same slot when the mode changes.
 */
private val QuickNoteTints = listOf(
    Color(0xFFFFF3BF),
    Color(0xFFDFF5E5),
    Color(0xFFDCEEFF),
    Color(0xFFFFE3E8),
    Color(0xFFECE5FF),
    Color(0xFFF2F3F5),
)

/**
 * Must have the same length as QuickNoteTints, because quickNotePalette computes the index from
 * QuickNoteTints.size and uses it on this list too. A shorter list would throw for some ids.
 */
private val QuickNoteTintsDark = listOf(
    Color(0xFF4E4423),
    Color(0xFF21453A),
    Color(0xFF1F3E5A),
    Color(0xFF4E2A3C),
    Color(0xFF452F63),
    Color(0xFF42464A),
)

/** Picks a stable tint per note id; dark backgrounds use the deeper tint set. */
@Composable
fun quickNotePalette(id: String): QuickNotePalette {
    val source = MaterialTheme.colorScheme
    // Masking with Int.MAX_VALUE clears the sign bit, so a negative hash code still gives an index
    // from 0 to 5. For example, a hashCode of -7 becomes 2147483641, and 2147483641 % 6 = 1.
    // String.hashCode depends only on the characters, so an id always maps to the same slot.
    val hash = (id.hashCode() and Int.MAX_VALUE) % QuickNoteTints.size
    // Darkness is read from the installed scheme's background, not from MojiThemeMode, so this
    // follows whatever MaterialTheme encloses the call. A luminance below 0.5 counts as dark.
    val isDark = source.background.luminance() < 0.5f
    val tints = if (isDark) QuickNoteTintsDark else QuickNoteTints
    // Dark cards take their text and pin colors from the current scheme, so these change with the
    // palette.
    return if (isDark) {
        QuickNotePalette(
            background = tints[hash],
            content = source.onSurface,
            secondaryText = source.onSurfaceVariant,
            metaText = Color(0xFF858F89),
            pin = source.secondary,
            inactivePin = source.onSurfaceVariant.copy(alpha = 0.62f),
        )
    } else {
        // Light cards use fixed text and pin colors, the same for every palette; only the tint
        // slot varies with the id.
        QuickNotePalette(
            background = tints[hash],
            content = Color(0xFF25332E),
            secondaryText = Color(0xFF52615B),
            metaText = Color(0xFF68736F),
            pin = Color(0xFFC65353),
            inactivePin = Color(0xFFA4AAA7),
        )
    }
}

/**
 * Uses the same background-luminance test as quickNotePalette, so it must run inside a
 * MaterialTheme. It switches between two fixed colors rather than following the palette.
 */
@Composable
fun mojiStarColor(): Color {
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    return if (isDark) Color(0xFFD8AD62) else Color(0xFFB6873E)
}

/**
 * Maps the Material shape slots, from extraSmall to extraLarge, onto MojiTokens radii, so a
 * component that asks for a Material size gets the matching token radius.
 */
private val MojiShapes = Shapes(
    extraSmall = RoundedCornerShape(MojiTokens.radiusControl),
    small = RoundedCornerShape(MojiTokens.radiusCompactPanel),
    medium = RoundedCornerShape(MojiTokens.radiusInput),
    large = RoundedCornerShape(MojiTokens.radiusCard),
    extraLarge = RoundedCornerShape(MojiTokens.radiusDialog),
)

/**
 * Base styles, all SansSerif with zero letter spacing; mojiTypography copies these and replaces
 * only the family. titleSmall and bodySmall take their size and line height from MojiTokens, while
 * the rest use fixed sp values.
 */
private val MojiTypography = Typography(
    displayLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 48.sp, fontWeight = FontWeight.Normal, lineHeight = 54.sp, letterSpacing = 0.sp),
    displayMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 40.sp, fontWeight = FontWeight.Normal, lineHeight = 46.sp, letterSpacing = 0.sp),
    displaySmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 30.sp, fontWeight = FontWeight.SemiBold, lineHeight = 36.sp, letterSpacing = 0.sp),
    headlineLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = 34.sp, letterSpacing = 0.sp),
    headlineMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, lineHeight = 32.sp, letterSpacing = 0.sp),
    headlineSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp, letterSpacing = 0.sp),
    titleLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp, letterSpacing = 0.sp),
    titleMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp, letterSpacing = 0.sp),
    titleSmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = MojiTokens.fontSizeSecondaryRowTitle,
        fontWeight = FontWeight.SemiBold,
        lineHeight = MojiTokens.lineHeightSecondaryRowTitle,
        letterSpacing = 0.sp,
    ),
    bodyLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 25.sp, letterSpacing = 0.sp),
    bodyMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 21.sp, letterSpacing = 0.sp),
    bodySmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = MojiTokens.fontSizeCaption, fontWeight = FontWeight.Normal, lineHeight = MojiTokens.lineHeightCaption, letterSpacing = 0.sp),
    labelLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp, letterSpacing = 0.sp),
    labelMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 17.sp, letterSpacing = 0.sp),
    labelSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 15.sp, letterSpacing = 0.sp),
)

/**
 * storageValue is what gets persisted; a null or unknown value falls back to TEAL, the palette
 * that is always available.
 */
enum class MojiPalette(val storageValue: String) {
    TEAL("teal"),
    WARM("warm"),
    MOON("moon"),
    SEAL("seal");

    companion object {
        /**
         * Scans entries in declaration order for an exact, case-sensitive match; null never
         * matches because storageValue is non-null. Renaming a storageValue makes values saved
         * under the old string fall back to TEAL.
         */
        fun from(value: String?): MojiPalette =
            entries.firstOrNull { it.storageValue == value } ?: TEAL
    }
}

/**
 * storageValue is what gets persisted; a null or unknown value falls back to SYSTEM.
 */
enum class MojiThemeMode(val storageValue: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        /**
         * Same lookup as MojiPalette.from; for example "Dark" with a capital letter does not match
         * and yields SYSTEM.
         */
        fun from(value: String?): MojiThemeMode =
            entries.firstOrNull { it.storageValue == value } ?: SYSTEM
    }
}

/**
 * One palette variant. The parameter order is the order of the rows in lightColors and
 * darkColors.
 */
@Immutable
data class PaletteColors(
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val secondary: Color,
    val secondaryContainer: Color,
    val onSecondaryContainer: Color,
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val onSurface: Color,
    val onSurfaceVariant: Color,
    val outline: Color,
    val outlineVariant: Color,
)

/** The colors of one quick note card, picked by quickNotePalette. */
@Immutable
data class QuickNotePalette(
    val background: Color,
    val content: Color,
    val secondaryText: Color,
    val metaText: Color,
    val pin: Color,
    val inactivePin: Color,
)

/** Whether the app draws under the status bar; MainActivity provides the user's setting. */
val LocalImmersiveStatusBar = compositionLocalOf { false }
