/*
 * Lays out the appearance sheet's theme section as a column: first a row of four palette cards,
 * then a row that opens the tryout campaign. Each card is marked selected when its palette equals
 * the one in state, and a click sends that palette to the view model. The campaign row only sets
 * the caller-owned showTryoutCampaign flag to true, so the caller decides what that flag shows.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel

@Composable
internal fun AppearanceSheetColumn(
    state: MojiUiState,
    vm: MojiViewModel,
    showTryoutCampaign: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The list order is the on-screen order, and each card takes an equal weighted share
            // of the row width.
            listOf(
                MojiPalette.TEAL to "雨后青黛",
                MojiPalette.WARM to "宣纸暖墨",
                MojiPalette.MOON to "月白梅影",
                MojiPalette.SEAL to "火漆封缕",
            ).forEach { (palette, label) ->
                AppearanceThemeCard(
                    palette = palette,
                    label = label,
                    selected = state.themePalette == palette,
                    // TEAL is always available; the other palettes need theme access
                    unlocked = palette == MojiPalette.TEAL || state.themeAccessUnlocked,
                    modifier = Modifier.weight(1f),
                    onClick = remember(vm, palette) { { vm.setThemePalette(palette) } },
                )
            }
        }
        // This remember has no keys, so the lambda keeps writing to the MutableState passed on
        // first composition.
        AppearanceCampaignRow(onOpen = remember { { showTryoutCampaign.value = true } })
    }
}
