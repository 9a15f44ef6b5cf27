/*
 * Resolves the Compose font family for UI text from the UI and reader font settings, where null
 * stands for the system font. mojiUiFontFamily picks a branch, and each loader builds a single
 * normal-weight family either from an APK asset or from a file under the app's files directory.
 * Each loader returns null instead of throwing when a font can't be built. A composable property
 * caches the WenKai family per Context.
 */
package com.dorralin.moji.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import java.io.File

internal const val BUNDLED_WENKAI_UI_FONT_ASSET = "fonts/LXGWWenKaiGBScreen.ttf"

internal const val BUNDLED_SERIF_UI_FONT_ASSET = "fonts/MojiSerifSC-Regular.otf"

internal const val BUNDLED_SANS_UI_FONT_ASSET = "fonts/MojiSansSC-Regular.otf"

/**
 * Subdirectory of filesDir that importedUiFontFamily reads imported fonts from.
 */
internal const val IMPORTED_READER_FONT_DIR = "reader-fonts"

internal fun mojiUiFontFamily(
    context: Context,
    uiFontFamily: UiFontFamily,
    readerFontFamily: ReaderFontFamily,
    readerImportedFontId: String?
): FontFamily? {
    // READER copies the reader's choice, e.g. UI READER with reader SERIF loads the serif asset.
    return when (uiFontFamily) {
        UiFontFamily.SYSTEM -> null
        UiFontFamily.KAI -> bundledWenkaiFontFamily(context)
        UiFontFamily.READER -> when (readerFontFamily) {
            ReaderFontFamily.SYSTEM -> null
            ReaderFontFamily.KAI -> bundledWenkaiFontFamily(context)
            ReaderFontFamily.SERIF -> bundledAssetFontFamily(context, BUNDLED_SERIF_UI_FONT_ASSET)
            ReaderFontFamily.SANS -> bundledAssetFontFamily(context, BUNDLED_SANS_UI_FONT_ASSET)
            ReaderFontFamily.IMPORTED -> importedUiFontFamily(context, readerImportedFontId)
        }
    }
}

private fun bundledAssetFontFamily(context: Context, assetPath: String): FontFamily? {
    // Any exception while building the font becomes null.
    return runCatching {
        FontFamily(
            Font(
                path = assetPath,
                assetManager = context.assets,
                weight = FontWeight.Normal,
                style = FontStyle.Normal
            )
        )
    }.getOrNull()
}

private fun bundledWenkaiFontFamily(context: Context): FontFamily? {
    return runCatching {
        FontFamily(
            Font(
                path = BUNDLED_WENKAI_UI_FONT_ASSET,
                assetManager = context.assets,
                weight = FontWeight.Normal,
                style = FontStyle.Normal
            )
        )
    }.getOrNull()
}

/**
 * The bundled WenKai face for text that always uses it. If the asset cannot be read, the default
 * family is used.
 */
internal val lxgwWenKaiFontFamily: FontFamily
    @Composable get() {
        val context = LocalContext.current
        // Keyed on context, so the family is rebuilt only when the Context changes.
        return remember(context) { bundledWenkaiFontFamily(context) ?: FontFamily.Default }
    }

private fun importedUiFontFamily(context: Context, readerImportedFontId: String?): FontFamily? {
    // A null or blank id yields null.
    val fontId = readerImportedFontId?.takeIf { it.isNotBlank() } ?: return null
    // Case-insensitive extension check, so "a.OTF" passes and "a.woff" returns null.
    if (!fontId.endsWith(".ttf", ignoreCase = true) && !fontId.endsWith(".otf", ignoreCase = true)) {
        return null
    }
    // The id is used directly as the file name inside reader-fonts.
    val fontFile = File(File(context.filesDir, IMPORTED_READER_FONT_DIR), fontId)
    // A missing file or directory returns null before any Font is built.
    if (!fontFile.isFile) return null
    return runCatching {
        FontFamily(
            Font(
                file = fontFile,
                weight = FontWeight.Normal,
                style = FontStyle.Normal
            )
        )
    }.getOrNull()
}
