/*
 * Shows the interface font dropdown, bound to the UI font family and writing picks back through
 * the view model.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel

@Composable
internal fun InterfaceFontSetting(state: MojiUiState, importedFontName: String, vm: MojiViewModel) {
    // The reader font label is derived from the reader font family plus the imported font name.
    UiFontDropdown(
        selected = state.uiFontFamily,
        readerFontLabel = readerFontLabel(state.readerFontFamily, importedFontName),
        onSelect = remember(vm) { vm::setUiFontFamily },
    )
}
