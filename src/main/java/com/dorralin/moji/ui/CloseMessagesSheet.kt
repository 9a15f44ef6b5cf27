/*
 * Wraps the view model's messages-sheet close call as a no-argument callback.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel

internal fun closeMessagesSheetAction(viewModel: MojiViewModel): () -> Unit =
    { viewModel.closeMessagesSheet() }
