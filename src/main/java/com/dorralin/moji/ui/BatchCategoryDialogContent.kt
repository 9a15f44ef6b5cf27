/*
 * Renders the scrollable body of a batch category dialog: a wrapping row of chips, one for the
 * "未归集" choice and one per category, above a single-line field for typing a new category name.
 * Every chip and the field write into caller-owned MutableState rather than local state, so the
 * caller reads the outcome when the dialog confirms. hasSelection records that some chip was
 * picked, and selectedCategory holds which one, with null standing for "未归集". The two must be read
 * together, because a null selectedCategory alone cannot tell "未归集" apart from no pick at all.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BatchCategoryDialogContent(
    actionsEnabled: Boolean,
    hasSelection: MutableState<Boolean>,
    selectedCategory: MutableState<String?>,
    categories: List<String>,
    newCategory: MutableState<String>,
) {
    // The 260.dp height cap combined with verticalScroll lets a long category list scroll inside
    // the dialog instead of stretching it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 260.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Shown as selected only when hasSelection is true and selectedCategory is null, so
            // before any click no chip looks selected even though selectedCategory may start as
            // null.
            CompactFilterChip(
                text = "未归集",
                selected = hasSelection.value && selectedCategory.value == null,
                actionsEnabled = actionsEnabled,
                onClick = {
                    hasSelection.value = true
                    selectedCategory.value = null
                },
            )
            // Chips match by string equality, so a name listed twice yields two chips that
            // highlight together.
            categories.forEach { category ->
                CompactFilterChip(
                    text = category,
                    selected = hasSelection.value && selectedCategory.value == category,
                    actionsEnabled = actionsEnabled,
                    onClick = {
                        hasSelection.value = true
                        selectedCategory.value = category
                    },
                )
            }
        }
        // Typing only updates newCategory and leaves the chip selection untouched; the caller
        // decides how the two choices combine.
        MojiOutlinedTextField(
            value = newCategory.value,
            onValueChange = {
                // Ignore edits while actions are disabled.
                if (actionsEnabled) newCategory.value = it
            },
            modifier = Modifier.fillMaxWidth(),
            height = 48.dp,
            enabled = actionsEnabled,
            placeholder = { Text("新建或输入分类") },
            singleLine = true,
            shape = RoundedCornerShape(13.dp),
            textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp),
        )
    }
}
