/*
 * Stores the dialog's enabled flag, confirm and dismiss callbacks and three shared states, and
 * hands them to batchSelectionUiLambda4 when invoked.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.MutableState

class BatchSelectionLambda4(
    val actionsEnabled: Boolean,
    val onConfirm: (String?) -> Unit,
    val onDismiss: (String) -> Unit,
    val hasSelection: MutableState<Boolean>,
    val selectedCategory: MutableState<String?>,
    val newCategory: MutableState<String>,
) : Function0<Unit> {
    /**
     * Calls batchSelectionUiLambda4 with every captured value, including the three caller-owned
     * states, and passes no argument of its own.
     */
    override fun invoke() = batchSelectionUiLambda4(actionsEnabled, onConfirm, onDismiss, hasSelection, selectedCategory, newCategory)
}
