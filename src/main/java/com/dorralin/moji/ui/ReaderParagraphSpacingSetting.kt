/*
 * Offers three reader paragraph-spacing values, from 0.4 up to 1.2, as a segmented control. It
 * reads the current value from state and sends selections to the view model.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.Composable

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel

@Composable
internal fun ReaderParagraphSpacingSetting(state: MojiUiState, viewModel: MojiViewModel) {
    val options = listOf(0.4f to "紧凑", 0.75f to "舒适", 1.2f to "宽松")
    val paragraphSpacing = state.readerParagraphSpacing
    val onSelect = viewModel::setReaderParagraphSpacing
    AppearanceSegmentedControl(options = options, selected = paragraphSpacing, onSelect = onSelect)
}
