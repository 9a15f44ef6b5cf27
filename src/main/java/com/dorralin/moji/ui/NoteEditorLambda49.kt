/*
 * Wraps noteEditorLambda49 as a function object of a Composer and an Int. It captures the text,
 * theme and layout settings, the editor controller, a modifier, several callbacks and four
 * integers. Invoking it forwards every captured value in field order, then the Composer and the
 * Int it was called with, and returns that function's result.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import java.io.File

/**
 * Field order must match noteEditorLambda49's parameters exactly, because the call is positional
 * and many neighbouring fields share a type, such as the Floats, the Ints and the callbacks, so a
 * swap would still compile.
 */
class NoteEditorLambda49(
    private val text: String,
    private val dark: Boolean,
    private val palette: MojiPalette,
    private val highlight: Boolean,
    private val fontSize: Float,
    private val lineHeight: Float,
    private val paragraphSpacing: Float,
    private val width: Int,
    private val fontFamily: ReaderFontFamily,
    private val fontFile: File,
    private val index: Int,
    private val controller: NoteEditorController,
    private val action12: (Any?) -> Any?,
    private val modifier: Modifier,
    private val action14: (Any?) -> Any?,
    private val action15: (Any?) -> Any?,
    private val action16: (Any?, Any?) -> Any?,
    private val action17: (Any?) -> Any?,
    private val action18: (Any?) -> Any?,
    private val action19: (Any?, Any?) -> Any?,
    private val action20: (Any?) -> Any?,
    private val action21: (Any?) -> Any?,
    private val action22: (Any?, Any?) -> Any?,
    private val action23: () -> Any?,
    private val value24: Int,
    private val value25: Int,
    private val value26: Int,
    private val value27: Int
) : (Composer, Int) -> Any? {

    override fun invoke(p1: Composer, p2: Int): Any? = noteEditorLambda49(
        text,
        dark,
        palette,
        highlight,
        fontSize,
        lineHeight,
        paragraphSpacing,
        width,
        fontFamily,
        fontFile,
        index,
        controller,
        action12,
        modifier,
        action14,
        action15,
        action16,
        action17,
        action18,
        action19,
        action20,
        action21,
        action22,
        action23,
        value24,
        value25,
        value26,
        value27,
        p1,
        p2
    )
}
