/*
 * Draws a one-row find bar over a document: a weighted query field with a grey hint under it, a
 * current/count label, previous and next arrows, and a close button. The bar keeps no search state
 * of its own. The query, position and count come in as parameters, and every keystroke or press
 * goes straight back out through a callback, so the caller must feed the new values back in for
 * anything to change. The field asks for focus once, when the bar first enters composition. The
 * keyboard's Search action calls the same onNext as the down arrow.
 */
package com.dorralin.moji.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A find bar for a document: the query field (focused when the bar opens), the match position
 * as "current/count", previous and next, and close. Search on the keyboard goes to the next match.
 */
@Composable
fun DocumentSearchContent(
    query: String,
    currentIndex: Int,
    matchCount: Int,
    onQueryChange: (String) -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so one requester stays attached to the field across recompositions; a fresh
    // instance each time would not be the one the field's modifier holds when focus is requested.
    val focusRequester = remember { FocusRequester() }
    // Keyed on the remembered requester, which never changes, so focus is requested only when the
    // bar first appears, not on every recomposition caused by typing.
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = modifier.padding(start = 12.dp, end = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the field all the width left after the label and the three 36 dp buttons.
        // The Box stacks hint and field at the start edge so the hint sits where typed text will
        // appear.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // BasicTextField has no placeholder of its own, so the hint is a separate Text that is
            // drawn only while the query is empty and vanishes with the first character.
            if (query.isEmpty()) {
                Text(
                    "查找",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Drawn after the hint, so it lies on top and receives the taps.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.focusRequester(focusRequester),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = colors.onSurface),
                cursorBrush = SolidColor(colors.primary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onNext() }),
            )
        }
        // Prints the two numbers exactly as passed, with no check that currentIndex lies within
        // the count; what it reads with no matches, for example 0/0, is up to the caller.
        Text(
            "$currentIndex/$matchCount",
            style = MaterialTheme.typography.labelMedium,
            color = colors.onSurfaceVariant,
        )
        // Both arrows are disabled while matchCount is 0, so neither button fires without a match;
        // the keyboard Search action has no such guard and calls onNext regardless.
        IconButton(onClick = onPrevious, enabled = matchCount > 0, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = "上一个")
        }
        IconButton(onClick = onNext, enabled = matchCount > 0, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "下一个")
        }
        // Close has no enabled condition and works whatever the count.
        IconButton(onClick = onClose, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Rounded.Close, contentDescription = "关闭查找")
        }
    }
}
