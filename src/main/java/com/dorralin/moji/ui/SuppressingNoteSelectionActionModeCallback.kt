package com.dorralin.moji.ui

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

internal class SuppressingNoteSelectionActionModeCallback(
    private val delegate: ActionMode.Callback,
) : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // The delegate still runs for its own setup, but its exceptions are swallowed and its menu
        // items are cleared.
        runCatching { delegate.onCreateActionMode(mode, menu) }
        menu.clear()
        mode.title = null
        mode.subtitle = null
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        runCatching { delegate.onPrepareActionMode(mode, menu) }
        menu.clear()
        mode.title = null
        mode.subtitle = null
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        // A delegate that throws counts as not handling the click.
        return runCatching { delegate.onActionItemClicked(mode, item) }.getOrDefault(false)
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        runCatching { delegate.onDestroyActionMode(mode) }
    }
}
