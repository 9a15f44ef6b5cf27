/*
 * Renders a two-option switch between card layout (false) and compact list layout (true), bound to
 * compactContentList.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel

@Composable
internal fun ListViewSetting(state: MojiUiState, vm: MojiViewModel) {
    // Remembering the method reference per view model keeps one callback across recompositions.
    AppearanceSegmentedControl(
        options = listOf(false to "卡片", true to "紧凑列表"),
        selected = state.compactContentList,
        onSelect = remember(vm) { vm::setCompactContentList },
    )
}
