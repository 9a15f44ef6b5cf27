package com.dorralin.moji.ui

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

/**
 * Removes all items, the title and the subtitle from the framework selection toolbar.
 */
class SuppressingSelectionActionModeCallback(
    private val delegate: ActionMode.Callback,
) : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // The delegate's setup still runs, and any failure is ignored so the toolbar stays
        // suppressed.
        runCatching { delegate.onCreateActionMode(mode, menu) }
        menu.clear()
        mode.title = null
        mode.subtitle = null
        // True keeps the action mode, and with it the selection, alive with an empty menu.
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
        // An exception from the delegate is reported as an unhandled click.
        return runCatching { delegate.onActionItemClicked(mode, item) }.getOrDefault(false)
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        runCatching { delegate.onDestroyActionMode(mode) }
    }
}
