/*
 * Suspending extension that fully expands a picker's Material 3 bottom sheet.
 */
package com.dorralin.moji.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun SheetState.expandPickerSheet() {
    expand()
}
