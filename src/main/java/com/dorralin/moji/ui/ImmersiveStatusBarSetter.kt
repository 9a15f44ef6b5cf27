/*
 * Renders a toggle row for the immersive top bar, whose checked state comes from
 * immersiveStatusBar and whose changes go through the view model.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel

@Composable
private fun AppearanceImmersiveBar(state: MojiUiState, vm: MojiViewModel) {
    AppearanceToggleRow(
        title = "沉浸式顶栏",
        subtitle = "内容延伸至状态栏，导航栏保持固定高度；关闭后系统会为状态栏留出空间",
        checked = state.immersiveStatusBar,
        onCheckedChange = remember(vm) { vm::setImmersiveStatusBar },
    )
}
