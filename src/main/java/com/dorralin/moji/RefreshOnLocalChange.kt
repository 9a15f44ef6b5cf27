/*
 * For each Long emitted, drops the search index, stores the WebDAV packet failure counts in the
 * view model's state, and then refreshes the view model.
 */
package com.dorralin.moji

import kotlinx.coroutines.flow.FlowCollector

// MARK: 本地内容变化
internal class RefreshOnLocalChange(
    private val viewModel: MojiViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        viewModel.repository.invalidateSearchIndex()
        val failures = viewModel.repository.webDavSync.packetFailureCounts()
        // copy() swaps in only the failed and quarantined counts and keeps every other state
        // field.
        viewModel.mutableState.value = viewModel.mutableState.value.copy(
            webDavFailedPackets = failures.failed,
            webDavQuarantinedPackets = failures.quarantined,
        )
        viewModel.refresh()
    }
}
