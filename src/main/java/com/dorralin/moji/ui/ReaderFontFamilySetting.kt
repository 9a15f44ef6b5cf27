/*
 * Shows the reader font dropdown with the selected family from state and the imported font's name.
 * Its pick action launches the supplied document launcher with the reader font MIME types.
 */
package com.dorralin.moji.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel

@Composable
internal fun ReaderFontFamilySetting(
    state: MojiUiState,
    importedFontName: String,
    viewModel: MojiViewModel,
    fontPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    val readerFontFamily = state.readerFontFamily
    val onFamilySelected = viewModel::setReaderFontFamily
    // Remembered per launcher, so the lambda keeps the same identity across recompositions until
    // fontPicker itself changes.
    val onPickFont = remember(fontPicker) { { fontPicker.launch(ReaderFontPickerMimeTypes) } }
    ReaderFontDropdown(
        selectedFamily = readerFontFamily,
        importedFontName = importedFontName,
        onFamilySelected = onFamilySelected,
        onPickFont = onPickFont,
    )
}
