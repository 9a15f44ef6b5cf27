package com.dorralin.moji.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorralin.moji.ClipAnnotationDraft
import com.dorralin.moji.MojiUiState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.AnnotationRecord
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.hasAnnotationContent

// Targets of the ContentDetailLambda* callbacks: the reader's selection and annotation actions,
// taking the reader's state holders (typed loosely by the callbacks) as the screen passes them.

@Suppress("UNCHECKED_CAST")
private fun clearSelectionStates(webView: MutableState<*>, selection: MutableState<*>, preview: MutableState<*>) {
    (selection as MutableState<ReaderSelection?>).value = null
    (preview as MutableState<ReaderSelectionPreview?>).value = null
    (webView.value as? ReaderWebView)?.clearSelection()
}

/** A note picked in the picker gets the clip reference; a new annotation's highlight follows. */
@Suppress("UNCHECKED_CAST")
internal fun contentItemAction(
    model: MojiViewModel,
    item: ContentItem,
    referenceHtml: String,
    pendingReference: MutableState<*>,
    draftState: MutableState<*>,
    busyState: MutableState<*>,
    webViewState: MutableState<*>,
    selectionState: MutableState<*>,
    previewState: MutableState<*>,
    note: ContentItem,
) {
    val draft = draftState.value as? ClipAnnotationDraft
    model.appendClipReference(item, note.id, referenceHtml, draft) { appended ->
        if (appended && draft != null) {
            (webViewState.value as? ReaderWebView)?.applyAnnotationHighlight(
                draft.id, draft.quote, draft.position, draft.color, !draft.note.isNullOrBlank()
            )
        }
        clearSelectionStates(webViewState, selectionState, previewState)
    }
    (pendingReference as MutableState<String?>).value = null
    (draftState as MutableState<ClipAnnotationDraft?>).value = null
    (busyState as MutableState<Boolean>).value = false
}

/** Copies the selected text and closes the selection. */
internal fun menuAction(
    context: Context,
    quote: String,
    webViewState: MutableState<*>,
    selectionState: MutableState<*>,
    previewState: MutableState<*>,
) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    clipboard?.setPrimaryClip(ClipData.newPlainText("墨集选中文字", quote))
    Toast.makeText(context, "已复制选中文字", Toast.LENGTH_SHORT).show()
    clearSelectionStates(webViewState, selectionState, previewState)
}

/**
 * After a page load: marks the search term again and, when an annotation range is known
 * (start < end), scrolls to the title's annotation; the selection is reset.
 */
internal fun readerPageLoaded(
    startOffset: Int,
    endOffset: Int,
    query: String,
    annotationId: String,
    item: ContentItem,
    webViewState: MutableState<*>,
    selectionState: MutableState<*>,
    previewState: MutableState<*>,
    view: ReaderWebView,
) {
    if (query.isNotBlank()) view.findAllAsync(query) else view.clearMatches()
    if (startOffset in 0 until endOffset) {
        val quote = item.annotations.firstOrNull { it.id == annotationId }?.quote.orEmpty()
        view.scrollToAnnotation(annotationId, quote, startOffset)
    }
    clearSelectionStates(webViewState, selectionState, previewState)
}

/** A colour picked for an existing record: redraw it and store the colour quietly. */
internal fun annotationNoteChange(
    record: AnnotationRecord,
    model: MojiViewModel,
    item: ContentItem,
    selection: ReaderSelection,
    webViewState: MutableState<*>,
    color: String,
) {
    (webViewState.value as? ReaderWebView)?.applyAnnotationHighlight(
        record.id, record.quote, record.position ?: selection.position, color, !record.note.isNullOrBlank()
    )
    model.updateAnnotation(item, record.id, record.note, color, false)
}

/** Saves an existing record's note; with neither note nor colour left the record is deleted. */
internal fun annotationSave(
    record: AnnotationRecord,
    model: MojiViewModel,
    item: ContentItem,
    selection: ReaderSelection,
    webViewState: MutableState<*>,
    selectionState: MutableState<*>,
    previewState: MutableState<*>,
    note: String,
    color: String,
) {
    val view = webViewState.value as? ReaderWebView
    val savedNote = note.ifBlank { null }
    if (!hasAnnotationContent(savedNote, color)) {
        view?.removeAnnotationHighlight(record.id)
        model.deleteAnnotation(item, record.id)
        clearSelectionStates(webViewState, selectionState, previewState)
    } else {
        view?.applyAnnotationHighlight(record.id, record.quote, record.position ?: selection.position, color, savedNote != null)
        model.updateAnnotation(item, record.id, savedNote, color)
    }
}

/** Opens the share card for a record, with the typed note before the stored one. */
@Suppress("UNCHECKED_CAST")
internal fun annotationUpdate(
    record: AnnotationRecord,
    selection: ReaderSelection,
    item: ContentItem,
    title: String,
    shareCardState: MutableState<*>,
    selectionState: MutableState<*>,
    previewState: MutableState<*>,
    note: String,
    color: String,
) {
    val quote = record.quote.ifBlank { selection.quote }
    if (quote.isNotBlank()) {
        val shareNote = note.takeIf { it.isNotBlank() } ?: record.note?.takeIf { it.isNotBlank() }
        (shareCardState as MutableState<ShareCardPayload?>).value = ShareCardPayload(
            quote, title, shareNote, item.source, item.url,
            if (shareNote != null) "annotation" else "highlight",
            createdAt = record.createdAt,
        )
    }
    (selectionState as MutableState<ReaderSelection?>).value = null
    (previewState as MutableState<ReaderSelectionPreview?>).value = null
}

/** Quotes a record into a note: prepares the reference and opens the note picker. */
@Suppress("UNCHECKED_CAST")
internal fun annotationDelete(
    record: AnnotationRecord,
    quote: String,
    item: ContentItem,
    uiState: State<*>,
    pendingReference: MutableState<*>,
    draftState: MutableState<*>,
    busyState: MutableState<*>,
    webViewState: MutableState<*>,
    note: String,
    color: String,
) {
    if ((uiState.value as? MojiUiState)?.account?.writeAccess == false) return
    (draftState as MutableState<ClipAnnotationDraft?>).value = null
    (busyState as MutableState<Boolean>).value = true
    (pendingReference as MutableState<String?>).value =
        buildClipReferenceHtml(item, quote, note.ifBlank { null }, record.color.ifBlank { color }, record.id)
}
