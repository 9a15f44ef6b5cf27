/*
 * Renders the quick-note editing panel: a meta row of actions, a rich-text input with a
 * tag-suggestion popup, and a footer that holds either trash actions or a format bar with a save
 * button. The caller builds QuickNoteBoxContent with its state holders and calls it like a
 * composable inside a BoxWithConstraints, whose limits set the panel height. Edits from the input
 * flow into the shared content, bodyHtml, tagToken and selectionState holders, and the meta row,
 * popup and save button read those on recomposition. Delete and convert only raise confirmation
 * flags, while pin, restore, save and close call the view model directly.
 */
package com.dorralin.moji.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.R
import com.dorralin.moji.data.QuickNote
import com.dorralin.moji.data.parseInlineQuickNoteTags

/**
 * Holds the caller's state and callbacks for one editing session; the MutableState fields are
 * written here but owned by the caller, which also derives tagCount, tagLimitExceeded and
 * tagSuggestions from them.
 */
internal class QuickNoteBoxContent(
    private val imeVisible: Boolean,
    private val blockSheetSwipeDown: androidx.compose.ui.input.nestedscroll.NestedScrollConnection,
    private val allowSheetSwipe: androidx.compose.ui.input.nestedscroll.NestedScrollConnection,
    private val expanded: MutableState<Boolean>,
    private val isTrashed: Boolean,
    private val existing: QuickNote?,
    private val tagCount: Int,
    private val tagLimitExceeded: Boolean,
    private val content: MutableState<String>,
    private val shareCardPayload: MutableState<ShareCardPayload?>,
    private val uiState: MojiUiState,
    private val confirmConvert: MutableState<Boolean>,
    private val pinned: MutableState<Boolean>,
    private val viewModel: MojiViewModel,
    private val confirmDelete: MutableState<Boolean>,
    private val initialHtml: String,
    private val readerFontFile: java.io.File?,
    private val controller: NoteEditorController,
    private val tagToken: MutableState<QuickNoteTagToken?>,
    private val bodyHtml: MutableState<String>,
    private val selectionState: MutableState<String?>,
    private val context: android.content.Context,
    private val tagSuggestions: List<Pair<String, Int>>,
) {
    @Composable
    operator fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
        // Height left under the status bar; for example a 640dp box with a 24dp status bar leaves
        // 616dp.
        val availableHeight = boxWithConstraintsScope.maxHeight - WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        // Keeps an 8dp gap at the top and floors the result at 1dp so a tiny box never yields zero
        // or negative height: 616dp becomes 608dp.
        val maxHeight = (availableHeight - 8.dp).coerceAtLeast(1.dp)
        // Expanded fills maxHeight; collapsed uses the base height but is capped by maxHeight, so
        // on a short window both states can end up the same size.
        val targetHeight = if (expanded.value) maxHeight else QuickNotePanelBaseHeight.coerceAtMost(maxHeight)
        // Changes in target height, from toggling or from window resizing, animate over 220ms
        // instead of jumping.
        val panelHeight by animateDpAsState(
            targetValue = targetHeight,
            animationSpec = tween(durationMillis = 220),
            label = "quickNotePanelHeight"
        )

        // While the keyboard is up the blockSheetSwipeDown connection takes nested scrolls,
        // otherwise allowSheetSwipe does; navigation-bar padding comes before the inner padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(panelHeight)
                .nestedScroll(if (imeVisible) blockSheetSwipeDown else allowSheetSwipe)
                .navigationBarsPadding()
                .padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Keys are the state holders, not their values, so the lambda stays stable and still
            // reads the current text when it runs.
            val onShare = remember(content, shareCardPayload, existing, uiState) {
                {
                    // Blank text shares nothing; the card gets trimmed text, tags parsed from the
                    // untrimmed text, the note's own update time or now for a new note, and a link
                    // that is null when the account has no campaign.
                    if (content.value.isNotBlank()) {
                        shareCardPayload.value = ShareCardPayload(
                            content = content.value.trim(),
                            moduleLabel = "小记",
                            kind = "note",
                            tags = parseInlineQuickNoteTags(content.value),
                            updatedAt = existing?.updatedAt ?: System.currentTimeMillis(),
                            homeLink = uiState.account.campaign?.referralLink
                        )
                    }
                }
            }
            // Only raises the confirmation flag; the conversion itself happens wherever that flag
            // is observed.
            val onConvert = { confirmConvert.value = true }
            // Flips the local flag at once; for a new note nothing is written here and the value
            // reaches storage through the pinned argument of save.
            val onPin = {
                val next = !pinned.value
                pinned.value = next
                if (existing != null) viewModel.setQuickNotePinned(existing.id, next)
            }
            // Same confirmation flag as the trash footer's delete button.
            val onDelete = { confirmDelete.value = true }
            val onToggle = { expanded.value = !expanded.value }
            // charCount counts every plain-text character, whitespace included, while share and
            // convert use the same non-blank test as the share lambda.
            QuickNoteMetaRow(
                trashed = isTrashed,
                isNew = existing == null,
                charCount = content.value.length,
                tagCount = tagCount,
                tagLimitExceeded = tagLimitExceeded,
                pinned = pinned.value,
                shareCardEnabled = content.value.isNotBlank(),
                convertEnabled = content.value.isNotBlank(),
                detailsExpanded = expanded.value,
                onShareCard = onShare,
                onConvertToNote = onConvert,
                onTogglePinned = onPin,
                onDelete = onDelete,
                onToggleDetails = onToggle,
                onClose = viewModel::closeQuickNoteEditor
            )

            // weight(1f) gives the editor all space left between the meta row and the footer, so
            // it grows and shrinks with the animated panel height.
            Box(modifier = Modifier
                .fillMaxWidth()
                .weight(1f)) {
                // The input starts from initialHtml and is read-only for trashed notes;
                // onHtmlChange keeps the HTML for saving and a plain-text copy for counts, tags
                // and enable checks, while onTagContext replaces the text and the tag token, and a
                // null token hides the popup.
                QuickNoteRichInput(
                    html = initialHtml,
                    placeholder = "随时记一条… 输入 #标签 整理",
                    fontSize = uiState.readerFontSize,
                    lineSpacing = uiState.readerLineHeight,
                    autoFocus = true,
                    fontFile = readerFontFile,
                    hasTextSelection = selectionState.value != null,
                    capPaddingPx = 0,
                    controller = controller,
                    editable = !isTrashed,
                    onHtmlChange = { html ->
                        bodyHtml.value = html
                        content.value = htmlToPlainQuickNoteText(html)
                    },
                    onTagContext = { json ->
                        val state = parseQuickNoteTagContext(json)
                        content.value = state.text
                        tagToken.value = state.token
                    },
                    onSelectionChange = { selectionState.value = it },
                    onOpenUrl = { url ->
                        runCatching {
                            // Wrapped in runCatching so a URL with no handling activity, or any
                            // other launch failure, is dropped instead of crashing the editor.
                            context.startActivity(
                                android.content.Intent(
                                    android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse(url)
                                )
                            )
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                // The popup is only shown while a tag is being typed, suggestions exist and the caret is placed.
                val token = tagToken.value
                if (token != null && tagSuggestions.isNotEmpty() && token.caret.bottom > 0.dp) {
                    val caret = token.caret
                    // Picking a suggestion replaces the typed fragment between the token's start
                    // and end with the chosen tag.
                    QuickNoteTagPopup(
                        suggestions = tagSuggestions,
                        caret = caret,
                        dark = resolvedDarkTheme(uiState.themeMode),
                        onPick = { tag -> controller.replaceTag(token.start, token.end, tag) }
                    )
                }
            }

            QuickNoteHairline()

            // Trashed notes get no format bar or save; close is always offered, while delete and
            // restore need a stored note.
            if (isTrashed) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Remembered on the view model so the bound reference stays the same object
                    // across recompositions.
                    val onClose = remember(viewModel) { viewModel::closeQuickNoteEditor }
                    TextButton(
                        onClick = onClose,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                    ) {
                        androidx.compose.material3.Text(
                            text = stringResource(R.string.moji_action_close),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    if (existing != null) {
                        TextButton(
                            onClick = { confirmDelete.value = true },
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = MaterialTheme.colorScheme.error
                            )
                        ) {
                            androidx.compose.material3.Text(
                                text = stringResource(R.string.moji_action_delete),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        // Restore goes straight to the view model with no confirmation, unlike
                        // delete.
                        TextButton(
                            onClick = { viewModel.restoreQuickNote(existing.id) },
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                        ) {
                            androidx.compose.material3.Text(
                                text = stringResource(R.string.moji_btn_restore),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    QuickNoteFormatBar(
                        controller = controller,
                        selectionJson = selectionState.value
                    )
                    Spacer(Modifier.weight(1f))
                    // Saving needs non-blank text and a tag count within the limit, so a note of
                    // only spaces or one with too many tags keeps the button disabled.
                    val canSave = content.value.isNotBlank() && !tagLimitExceeded
                    // Reads the state values at click time; a null id saves a new note, tags are
                    // parsed again from the plain text, and the stored HTML is the editor's latest
                    // output.
                    val onSave = remember(content, pinned, bodyHtml, viewModel, existing) {
                        {
                            viewModel.saveQuickNote(
                                id = existing?.id,
                                content = content.value,
                                pinned = pinned.value,
                                tags = parseInlineQuickNoteTags(content.value),
                                contentHtml = bodyHtml.value
                            )
                        }
                    }
                    // The click is ignored while canSave is false, so onSave never sees blank
                    // content or too many tags from this button.
                    Button(
                        onClick = onSave,
                        enabled = canSave,
                        modifier = Modifier
                            .height(34.dp)
                            .widthIn(min = 64.dp),
                        shape = RoundedCornerShape(10.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
                    ) {
                        androidx.compose.material3.Text(
                            text = stringResource(R.string.moji_action_save),
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }
            }
        }
    }
}
