/*
 * Tracks at most one open inline menu by id. Opening another id replaces it, toggling the open id
 * closes it, and reads recompose.
 */
package com.dorralin.moji.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class NoteInlineMenuState {
    var openId by mutableStateOf<String?>(null)
        private set

    fun isOpen(id: String): Boolean = openId == id

    fun toggle(id: String) {
        openId = if (openId == id) null else id
    }

    fun dismiss() {
        openId = null
    }
}
