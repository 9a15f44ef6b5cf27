/*
 * Builds the floating action buttons for the main screen from the current UI state. The whole
 * column is hidden while content is selected or a selection is active. Each section decides
 * whether an add button appears and what it creates. In collections and clips, a clip button reads
 * the clipboard and either clips a URL it finds right away or opens a dialog to ask for one.
 * Loading state comes from the caller and disables that button while a clip is in progress.
 */
package com.dorralin.moji.ui

import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorralin.moji.MainSection
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ArticleClipper

@Composable
internal fun MojiAppFabContent(
    compactWidth: Boolean,
    state: State<MojiUiState>,
    quickNotesSelectionActive: MutableState<Boolean>,
    viewModel: MojiViewModel,
    clipActionLoading: Boolean,
    context: Context,
) {
    // Hidden while content is selected, in selection mode, or while quick notes are being
    // selected. It is also hidden in the collections section when only trash is shown. For
    // example, COLLECTIONS with trashOnly true shows nothing, while NOTES with trashOnly true
    // still shows its button.
    if (
        state.value.selectedContent == null &&
        !state.value.selectionMode &&
        !quickNotesSelectionActive.value &&
        (state.value.section != MainSection.COLLECTIONS || !state.value.trashOnly)
    ) {
        Column(
            modifier =
                Modifier.navigationBarsPadding()
                    .padding(
                        bottom =
                            if (compactWidth && state.value.selectedContent == null) {
                                100.dp
                            } else {
                                8.dp
                            },
                    ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // Collections and notes both offer a new note, and quick notes offers a new quick
            // note. Clips and profile get no add button here.
            when (state.value.section) {
                MainSection.COLLECTIONS ->
                    if (state.value.selectedContent == null) {
                        ContentQuickActionButton(
                            imageVector = Icons.Default.Add,
                            label = "笔记",
                            onClick = { viewModel.createNote() },
                        )
                    }
                MainSection.NOTES ->
                    if (state.value.selectedContent == null) {
                        ContentQuickActionButton(
                            imageVector = Icons.Default.Add,
                            label = "笔记",
                            onClick = { viewModel.createNote() },
                        )
                    }

                MainSection.QUICK_NOTES ->
                    ContentQuickActionButton(
                        imageVector = Icons.Default.Add,
                        label = "小记",
                        onClick = { viewModel.openQuickNote() },
                    )

                MainSection.CLIPS -> Unit
                MainSection.PROFILE -> Unit
            }
            // The clip button comes after the add button in the column, so in collections it sits
            // below the new-note button.
            if (
                (state.value.section == MainSection.COLLECTIONS ||
                    state.value.section == MainSection.CLIPS) &&
                state.value.selectedContent == null
            ) {
                // While clipActionLoading is true, the button shows the loading label and spinner
                // and takes no clicks.
                ContentQuickActionButton(
                    imageVector = Icons.Default.ContentCut,
                    label = if (clipActionLoading) "剪藏中…" else "剪藏",
                    enabled = !clipActionLoading,
                    loading = clipActionLoading,
                ) {
                    // Clip a URL found on the clipboard right away, otherwise ask for one.
                    val clipboard =
                        context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    // Takes only the first clipboard item, coerced to text. The result is null
                    // when there is no clipboard service, no clip, or an empty clip.
                    val clipboardText =
                        clipboard
                            ?.primaryClip
                            ?.takeIf { it.itemCount > 0 }
                            ?.getItemAt(0)
                            ?.coerceToText(context)
                            ?.toString()
                    // A null clipboard becomes an empty string, and any exception from
                    // normalizeUrl is turned into null, so invalid text falls through to the
                    // dialog.
                    val url = runCatching { ArticleClipper.normalizeUrl(clipboardText.orEmpty()) }
                        .getOrNull()
                    if (url != null) {
                        viewModel.clipUrl(url)
                    } else {
                        viewModel.openClipDialog()
                    }
                }
            }
        }
    }
}
