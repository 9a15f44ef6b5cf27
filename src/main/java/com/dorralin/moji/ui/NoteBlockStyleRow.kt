/*
 * Draws one row of a note block style picker: a glyph for the option's level, its label, and a
 * check mark at the far end when the row is selected. The selected flag drives three things
 * together: the glyph's state, the label's colour and weight, and whether the check appears. The
 * row is a callable object, so callers build it with an option and a flag and then invoke it
 * inside composition.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Both values are read-only fields, so showing a different selection needs a new instance.
 */
internal class NoteBlockStyleRow(
    private val option: NoteBlockStyleOption,
    private val selected: Boolean
) {
    @Composable
    operator fun invoke() {
                        // The fixed 56dp height keeps every row the same size whether or not the
                        // check icon is drawn.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp)
                                .padding(horizontal = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            NoteBlockStyleGlyph(
                                level = option.level,
                                selected = selected
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                text = option.label,
                                style = MaterialTheme.typography.bodyLarge,
                                color = if (selected) {
                                    // Selected labels use the primary colour and SemiBold weight;
                                    // unselected ones use onSurface and Medium.
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurface
                                },
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
                            )
                            // This weighted spacer takes all the width left after the glyph and
                            // label, which pushes the check icon to the row's end.
                            Spacer(Modifier.weight(1f))
                            if (selected) {
                                // With a null content description, accessibility services treat
                                // the check as decorative.
                                Icon(
                                    imageVector = Icons.Default.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(19.dp),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                            }
                        }

    }
}
