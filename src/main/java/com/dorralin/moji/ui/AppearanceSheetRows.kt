/*
 * Builds the appearance sheet as a full-width column of four setting rows separated by dividers.
 * Each row reads its current value from the UI state and sends changes straight to the view model,
 * so the sheet holds no state of its own.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel

@Composable
internal fun AppearanceSheetRows(
    state: MojiUiState,
    viewModel: MojiViewModel,
    importedFontName: String,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        AppearanceSettingRow(title = "显示模式") {
            DisplayModeSetting(state, viewModel)
        }
        AppearanceRowDivider()
        AppearanceSettingRow(title = "界面字体") {
            InterfaceFontSetting(
                state,
                importedFontName,
                viewModel,
            )
        }
        AppearanceRowDivider()
        AppearanceSettingRow(title = "列表视图") {
            ListViewSetting(state, viewModel)
        }
        AppearanceRowDivider()
        // The status bar row is a plain toggle bound directly to the state flag and the view model
        // setter, while the other rows embed their own setting composables.
        val immersiveStatusBar = state.immersiveStatusBar
        val onImmersiveChange = viewModel::setImmersiveStatusBar
        AppearanceToggleRow(
            title = "沉浸式状态栏",
            subtitle = "隐藏系统状态栏，从顶部下滑时临时显示",
            checked = immersiveStatusBar,
            onCheckedChange = onImmersiveChange,
        )
    }
}
