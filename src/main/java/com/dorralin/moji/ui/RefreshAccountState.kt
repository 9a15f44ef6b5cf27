/*
 * Wraps the view model so its account refresh can be passed as a no-argument callback.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel

// 无参回调，转发到 MojiViewModel.refreshAccountState()。
internal class RefreshAccountState(private val receiver: MojiViewModel) : () -> Unit {
    override fun invoke() {
        receiver.refreshAccountState()
    }
}
