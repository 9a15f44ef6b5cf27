/*
 * Captures a Context, a query and three mutable states as a no-argument callback that hands them,
 * in this order, to menuAction.
 */
package com.dorralin.moji.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ContentDetailLambda4(
    private val context: Context,
    private val query: String,
    private val stateA: MutableState<*>,
    private val stateB: MutableState<*>,
    private val stateC: MutableState<*>,
) : () -> Unit {
    override fun invoke() = menuAction(context, query, stateA, stateB, stateC)
}
