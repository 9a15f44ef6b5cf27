/*
 * Wraps the settings rows in a full-width card that sits as an item of a lazy list. The card has
 * 16 dp horizontal padding, corners from MojiTokens.secondaryCardRadius, and a 1 dp outlineVariant
 * border. All state and flags are passed through unchanged.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel

/**
 * The body uses no LazyItemScope member, so the receiver only restricts where this can be called.
 */
@Composable
internal fun LazyItemScope.SettingsSectionContent(
    state: MojiUiState,
    viewModel: MojiViewModel,
    showAccount: MutableState<Boolean>,
    showAppearance: MutableState<Boolean>,
    showWebDav: MutableState<Boolean>,
    showDataTransfer: MutableState<Boolean>,
    showHelpFeedback: MutableState<Boolean>,
    showUpdate: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(MojiTokens.secondaryCardRadius),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // The arguments are positional and must follow the callee's parameter order. Swapping two
        // flags still compiles, but it would open the wrong panel.
        SettingsSectionColumnContent(
            state, viewModel, showAccount, showAppearance, showWebDav,
            showDataTransfer, showHelpFeedback, showUpdate, showAbout
        )
    }
}
