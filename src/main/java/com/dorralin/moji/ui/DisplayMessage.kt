/*
 * Shows a snackbar with indefinite duration, so it stays until dismissed; the call suspends until
 * then.
 */
package com.dorralin.moji.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun displayMessage(snackbar: SnackbarHostState, message: String) {
    snackbar.showSnackbar(message = message, duration = SnackbarDuration.Indefinite)
}
