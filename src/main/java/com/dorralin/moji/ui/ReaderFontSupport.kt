package com.dorralin.moji.ui

import android.content.Context
import android.webkit.WebResourceResponse
import java.io.File

private const val BUNDLED_SANS_FONT_PATH = "fonts/MojiSansSC-Regular.otf"
private const val BUNDLED_SERIF_FONT_PATH = "fonts/MojiSerifSC-Regular.otf"
private const val BUNDLED_WENKAI_FONT_PATH = "fonts/LXGWWenKaiGBScreen.ttf"
const val BUNDLED_SANS_FONT_URL = "moji-font://moji-sans-sc"
const val BUNDLED_SANS_FONT_FAMILY = "Moji Sans SC"
const val BUNDLED_SERIF_FONT_URL = "moji-font://moji-serif-sc"
const val BUNDLED_SERIF_FONT_FAMILY = "Moji Serif SC"
const val BUNDLED_WENKAI_FONT_URL = "moji-font://lxgw-wenkai"
const val IMPORTED_READER_FONT_URL = "moji-font://reader-local"
const val IMPORTED_READER_FONT_FAMILY = "Moji Imported Reader Font"
private const val READER_SYSTEM_FONT_STACK = "'MojiOemThemeFont', system-ui, -apple-system, BlinkMacSystemFont, " +
    "'Segoe UI', 'PingFang SC', 'Microsoft YaHei', 'Noto Sans SC', sans-serif"

fun readerFontStack(family: ReaderFontFamily, importedFontAvailable: Boolean): String = when (family) {
    ReaderFontFamily.SYSTEM -> READER_SYSTEM_FONT_STACK
    ReaderFontFamily.KAI -> "'LXGW WenKai Screen', 'KaiTi', 'STKaiti', serif"
    ReaderFontFamily.SERIF -> "'Moji Serif SC', 'MojiOemThemeFont', 'Noto Serif SC', " +
        "'Songti SC', 'SimSun', Georgia, serif"
    ReaderFontFamily.SANS -> "'Moji Sans SC', 'MojiOemThemeFont', system-ui, -apple-system, " +
        "BlinkMacSystemFont, 'Segoe UI', 'PingFang SC', 'Microsoft YaHei', 'Noto Sans SC', sans-serif"
    // Without a usable imported file, this choice falls back to the system stack.
    ReaderFontFamily.IMPORTED -> if (importedFontAvailable) {
        "'Moji Imported Reader Font', 'MojiOemThemeFont', system-ui, -apple-system, " +
            "BlinkMacSystemFont, 'Segoe UI', 'PingFang SC', 'Microsoft YaHei', 'Noto Sans SC', sans-serif"
    } else READER_SYSTEM_FONT_STACK
}

fun readerImportedFontFaceCss(family: ReaderFontFamily, fontFile: File?): String {
    // Returns empty unless IMPORTED is chosen and the file is a regular file with a known
    // extension, matched case-insensitively, so Reader.WOFF2 gives format('woff2').
    if (family != ReaderFontFamily.IMPORTED || fontFile == null || !fontFile.isFile) return ""
    val format = when (fontFile.extension.lowercase()) {
        "ttf" -> "truetype"
        "otf" -> "opentype"
        "woff" -> "woff"
        "woff2" -> "woff2"
        else -> return ""
    }
    // The ?v= query carries the file name, so a different imported file gets a different URL.
    return "@font-face{font-family:'$IMPORTED_READER_FONT_FAMILY';src:url('$IMPORTED_READER_FONT_URL" +
        "?v=${fontFile.name}') format('$format');font-style:normal;" +
        "font-weight:400;font-display:block}"
}

fun readerBundledFontFaceCss(family: ReaderFontFamily): String = when (family) {
    ReaderFontFamily.KAI ->
        "@font-face{font-family:'LXGW WenKai Screen';src:url('$BUNDLED_WENKAI_FONT_URL') " +
            "format('truetype');font-style:normal;font-weight:400;font-display:block}"
    // SERIF and SANS declare weights 400 to 700 from one file, while KAI declares only 400.
    ReaderFontFamily.SERIF ->
        "@font-face{font-family:'$BUNDLED_SERIF_FONT_FAMILY';src:url('$BUNDLED_SERIF_FONT_URL') " +
            "format('opentype');font-style:normal;font-weight:400 700;font-display:block}"
    ReaderFontFamily.SANS ->
        "@font-face{font-family:'$BUNDLED_SANS_FONT_FAMILY';src:url('$BUNDLED_SANS_FONT_URL') " +
            "format('opentype');font-style:normal;font-weight:400 700;font-display:block}"
    else -> ""
}

/**
 * The imported stack needs only a regular file, without the extension check, so an existing .txt
 * file gets that stack but no face rule, and the fallback names apply.
 */
fun readerFontCss(family: ReaderFontFamily, fontFile: File?): String =
    readerBundledFontFaceCss(family) + readerImportedFontFaceCss(family, fontFile) +
        "html body{font-family:${readerFontStack(family, fontFile?.isFile == true)}!important}"

fun readerBundledFontResponse(context: Context, url: String): WebResourceResponse? {
    // Prefix matching lets URLs with suffixes still resolve, and any other URL returns null.
    val (file, mime) = when {
        url.startsWith(BUNDLED_WENKAI_FONT_URL) -> BUNDLED_WENKAI_FONT_PATH to "font/ttf"
        url.startsWith(BUNDLED_SANS_FONT_URL) -> BUNDLED_SANS_FONT_PATH to "font/otf"
        url.startsWith(BUNDLED_SERIF_FONT_URL) -> BUNDLED_SERIF_FONT_PATH to "font/otf"
        else -> return null
    }
    // If opening the asset or building the response fails, the result is null.
    return runCatching {
        WebResourceResponse(
            mime,
            "utf-8",
            200,
            "OK",
            mapOf(
                "Access-Control-Allow-Origin" to "*",
                "Cache-Control" to "public, max-age=31536000, immutable"
            ),
            context.assets.open(file)
        )
    }.getOrNull()
}

fun readerFontResponse(fontFile: File?): WebResourceResponse? {
    // The request URL is not used here, and a missing or non-regular file returns null.
    val file = fontFile?.takeIf { it.isFile } ?: return null
    val mime = when (file.extension.lowercase()) {
        "ttf" -> "font/ttf"
        "otf" -> "font/otf"
        "woff" -> "font/woff"
        "woff2" -> "font/woff2"
        else -> "application/octet-stream"
    }
    return WebResourceResponse(
        mime,
        "utf-8",
        200,
        "OK",
        mapOf(
            "Access-Control-Allow-Origin" to "*",
            "Cache-Control" to "public, max-age=31536000, immutable"
        ),
        file.inputStream()
    )
}
