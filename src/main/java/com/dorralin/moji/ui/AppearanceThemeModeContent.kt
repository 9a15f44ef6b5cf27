/*
 * Renders a three-way segmented control for theme mode (follow system, light, dark), showing the
 * current mode from state and sending each pick to the view model.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel

@Composable
internal fun DisplayModeSetting(state: MojiUiState, vm: MojiViewModel) {
    // Remembering keyed on vm gives one callback per view model instance.
    AppearanceSegmentedControl(
        options = listOf(
            MojiThemeMode.SYSTEM to "跟随系统",
            MojiThemeMode.LIGHT to "浅色",
            MojiThemeMode.DARK to "深色",
        ),
        selected = state.themeMode,
        onSelect = remember(vm) { vm::setThemeMode },
    )
}
