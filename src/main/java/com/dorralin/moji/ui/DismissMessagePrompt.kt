/*
 * Wraps the view model's message-prompt dismissal as a no-argument click callback.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel

internal fun dismissMessagePromptAction(viewModel: MojiViewModel): () -> Unit =
    { viewModel.dismissMessagePrompt() }
