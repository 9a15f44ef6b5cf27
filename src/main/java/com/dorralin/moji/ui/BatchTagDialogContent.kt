/*
 * Renders the body of a batch tagging dialog: a scrollable column with a wrapping row of tag chips
 * above a single-line text field. The caller owns the selection and input state and passes them in
 * as MutableState, so edits made here go straight back to the caller. actionsEnabled gates both
 * controls: it is passed to the chips, it disables the field, and it blocks input writes.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BatchTagDialogContent(
    actionsEnabled: Boolean,
    tags: List<String>,
    selected: MutableState<Set<String>>,
    input: MutableState<String>
) {
    // The 260dp height cap together with verticalScroll makes extra chips scroll instead of
    // growing the dialog. Padding comes after the scroll, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 260.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Chips wrap onto new lines when the width runs out, with 6dp gaps in both directions.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The state holder itself is passed rather than its current value, so the chips work
            // on the caller's selection.
            BatchTagChips(tags = tags, actionsEnabled = actionsEnabled, selected = selected)
        }

        MojiOutlinedTextField(
            value = input.value,
            onValueChange = { next ->
                // Input is ignored while actions are disabled
                if (actionsEnabled) {
                    // The field shows input.value, so without this write any typed text would be
                    // dropped on the next recomposition.
                    input.value = next
                }
            },
            modifier = Modifier.fillMaxWidth(),
            height = 48.dp,
            enabled = actionsEnabled,
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp),
            shape = RoundedCornerShape(13.dp),
            placeholder = { Text("添加标签") }
        )
    }
}
