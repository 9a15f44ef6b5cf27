/*
 * Holds an enabled flag, six action callbacks and an int, and forwards them with the Composer and
 * int it receives to batchSelectionUiLambda1.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.Composer

class BatchSelectionLambda1(
    val actionsEnabled: Boolean,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val onAction4: () -> Unit,
    val onAction5: () -> Unit,
    val onAction6: () -> Unit,
    val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = batchSelectionUiLambda1(actionsEnabled, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, changed, p1, p2)
}
