/*
 * Loads the quick-note list from the view model's repository database, suspending the caller.
 */
package com.dorralin.moji.ui

import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.QuickNote

internal suspend fun loadQuickNotes(viewModel: MojiViewModel): List<QuickNote> =
    viewModel.repository.database.listQuickNotes()
