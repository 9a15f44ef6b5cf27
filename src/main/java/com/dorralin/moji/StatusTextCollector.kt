/*
 * Puts each emitted string into the view model's state as webDavMessage, and copy() leaves the
 * other fields as they are.
 */
package com.dorralin.moji

import kotlinx.coroutines.flow.FlowCollector

internal class StatusTextCollector(
    private val viewModel: MojiViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.mutableState.value = viewModel.mutableState.value.copy(webDavMessage = value)
    }
}
