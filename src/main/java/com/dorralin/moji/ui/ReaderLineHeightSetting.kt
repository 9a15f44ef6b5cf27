/*
 * Offers three reader line-height values as a segmented control. It reads the current value from
 * state and passes each selection to the view model setter.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.Composable

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel

@Composable
internal fun ReaderLineHeightSetting(state: MojiUiState, viewModel: MojiViewModel) {
    val options = listOf(1.5f to "紧凑", 1.75f to "舒适", 2f to "宽松")
    val lineHeight = state.readerLineHeight
    val onSelect = viewModel::setReaderLineHeight
    AppearanceSegmentedControl(options = options, selected = lineHeight, onSelect = onSelect)
}
