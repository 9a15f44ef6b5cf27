/*
 * Draws an inline row for typing a new tag name, with a cancel button and a confirm button. The
 * text field writes into newTag, and both buttons read and reset it. Both buttons also set
 * showNewTag to false, so the row's visibility flag ends up cleared whichever button is used.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorralin.moji.MojiViewModel

@Composable
internal fun NewTagRow(viewModel: MojiViewModel, newTag: MutableState<String>, showNewTag: MutableState<Boolean>) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight 1f, the field takes whatever width is left after the two buttons, whose
        // widths come from their content.
        Surface(
            modifier = Modifier.weight(1f).height(40.dp),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            CollectionPickerNewTagField(newTag)
        }
        TextButton(
            onClick = { showNewTag.value = false; newTag.value = "" },
            modifier = Modifier.height(38.dp),
            contentPadding = PaddingValues(horizontal = 8.dp),
        ) { Icon(Icons.Filled.Close, "取消", Modifier.size(18.dp)) }
        // Read during composition, so confirm turns on as soon as text becomes non-blank; input
        // made only of spaces, such as "  ", keeps it disabled.
        val canCreate = newTag.value.isNotBlank()
        Button(
            onClick = { viewModel.createTag(newTag.value); newTag.value = ""; showNewTag.value = false },
            modifier = Modifier.height(38.dp),
            enabled = canCreate,
            contentPadding = PaddingValues(horizontal = 12.dp),
        ) { Icon(Icons.Filled.Done, "新建标签", Modifier.size(18.dp)) }
    }
}
