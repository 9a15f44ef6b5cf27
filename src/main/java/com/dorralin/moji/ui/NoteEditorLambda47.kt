/*
 * Packs a fixed set of editor values into a function object that takes a Context and hands
 * everything to noteEditorLambda47. Nothing is computed here: each captured value is passed
 * through in declaration order, the Context is added last, and the result is returned unchanged.
 */
package com.dorralin.moji.ui

import android.content.Context
import androidx.compose.runtime.State
import java.io.File

/**
 * The State fields are passed on as State objects, not as their values, so any reading of them
 * happens inside noteEditorLambda47 rather than here.
 */
class NoteEditorLambda47(
    private val dark: Boolean,
    private val index: Int,
    private val controller: NoteEditorController,
    private val slot3: State<*>,
    private val slot4: State<*>,
    private val slot5: State<*>,
    private val slot6: State<*>,
    private val slot7: State<*>,
    private val slot8: State<*>,
    private val palette: MojiPalette,
    private val flag: Boolean,
    private val fontSize: Float,
    private val lineHeight: Float,
    private val paragraphSpacing: Float,
    private val width: Int,
    private val fontFamily: ReaderFontFamily,
    private val fontFile: File,
    private val inset: Int,
    private val text: String,
    private val slot19: State<*>,
    private val slot20: State<*>,
    private val slot21: State<*>,
    private val slot22: State<*>,
    private val slot23: State<*>,
    private val slot24: State<*>
) : (Context) -> Any? {

    override fun invoke(p1: Context): Any? = noteEditorLambda47(
        dark,
        index,
        controller,
        slot3,
        slot4,
        slot5,
        slot6,
        slot7,
        slot8,
        palette,
        flag,
        fontSize,
        lineHeight,
        paragraphSpacing,
        width,
        fontFamily,
        fontFile,
        inset,
        text,
        slot19,
        slot20,
        slot21,
        slot22,
        slot23,
        slot24,
        p1
    )
}
