/*
 * Draws one row of a lazy navigation-manage list: it looks up the NavigationChoice at index and
 * shows it as a full-width NavigationManageRow. It skips recomposition when the scope and the
 * index are reported unchanged.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

internal class NavigationManageListItemContent(
    private val items: List<NavigationChoice>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller's mask says nothing about scope, scope is compared here: 4 marks it
        // changed and 2 marks it unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or
                    (if (composer.changed(scope)) 4 else 2)
        }
        // The index gets the same treatment in the next two bits: 32 means changed and 16 means
        // the same.
        if ((changed and 48) == 0) {
            dirty = dirty or
                    (if (composer.changed(index)) 32 else 16)
        }
        // The row is recomposed unless the mask shows both parameters as unchanged and the
        // composer permits skipping.
        if ((dirty and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // An index outside items throws IndexOutOfBoundsException.
            val choice = items[index]
            composer.startReplaceGroup(168148695)
            NavigationManageRow(
                choice = choice,
                modifier = Modifier.fillMaxWidth(),
                composer, 48, 0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
