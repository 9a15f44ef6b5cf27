/*
 * Offers four reader font sizes in a segmented control tied to state and the view model setter.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.Composable

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel

@Composable
internal fun ReaderFontSizeSetting(state: MojiUiState, viewModel: MojiViewModel) {
    // Each float size is paired with its integer text, so 17f is labelled "17".
    val options = listOf(15f, 17f, 19f, 21f).map { it to it.toInt().toString() }
    val fontSize = state.readerFontSize
    val onSelect = viewModel::setReaderFontSize
    AppearanceSegmentedControl(options = options, selected = fontSize, onSelect = onSelect)
}
