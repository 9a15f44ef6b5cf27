/*
 * Shows one saved item in a WebView reader, with a glass top bar, annotation tools and overlay
 * dialogs; notes go to a separate editor before any of this state is created. Most per-item
 * Compose state is remembered with item.id as its key, so it resets when a different item is
 * shown. Several State objects are shared with the top-bar search and action composables and with
 * the JavaScript bridges, which write the current selection back into Compose. The HTML is rebuilt
 * from the item and the reader settings, and the WebView reloads only when the resulting document
 * state changes. Toolbar actions update the on-page highlight first and then save the change
 * through the view model.
 */
package com.dorralin.moji.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons as MaterialIcons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import com.dorralin.moji.ClipAnnotationDraft
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ArticleClipper
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.ContentKind
import com.dorralin.moji.data.hasAnnotationContent
import com.dorralin.moji.data.readerBaseUrl
import com.dorralin.moji.ui.components.DocumentTitleDialog
import java.util.Collections
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.Semaphore
import androidx.compose.material.icons.filled.ContentCut
import kotlin.math.roundToInt

/**
 * Entry point for the reader screen. editable only sets the default for showBack, and searchQuery
 * feeds both the generated HTML and the first search term stored in the document state.
 */
@Composable
fun ContentDetail(
    item: ContentItem,
    viewModel: MojiViewModel,
    editable: Boolean = false,
    showBack: Boolean = editable,
    compactTopBar: Boolean = false,
    searchQuery: String = ""
) {
    // Notes return here, before any remember call runs, so every state below belongs to non-note
    // items only.
    if (item.kind == ContentKind.NOTE) {
        EditableNoteDetail(item, viewModel, showBack, compactTopBar)
        return
    }
    val context = LocalContext.current
    val state by viewModel.state.collectAsState()
    val darkTheme = resolvedDarkTheme(state.themeMode)
    val backgroundArgb = MaterialTheme.colorScheme.surface.toArgb()
    val importedFontId = state.readerImportedFontId
    // Keyed on the imported font id, so the font file is looked up again only when the user picks
    // a different imported font.
    val importedFontFile = remember(importedFontId) {
        state.readerImportedFontId?.let { viewModel.repository.readerFontFile(it) }
    }
    // The WebViewClient is built once in the AndroidView factory. Wrapping the file in updated
    // state lets that client read the current font file after the user changes fonts.
    val importedFontFileState = rememberUpdatedState(importedFontFile)
    // Keyed on the item id and its HTML, so this map is rebuilt when the item's content changes.
    val noteAnnotationIdsByTitle = remember(item.id, item.contentHtml) {
        if (item.kind == ContentKind.NOTE) viewModel.repository.uniqueClipIdsByTitle() else emptyMap()
    }
    // Kept as a State object, not just a delegate, so ReaderTopBarActions can open the panel by
    // writing to it.
    val annotationsVisibleState = remember(item.id) { mutableStateOf(false) }
    var annotationsVisible by annotationsVisibleState
    var metadataOpen by remember(item.id) { mutableStateOf(false) }
    // Shared with ReaderTitleSearchMorph and ReaderTopBarActions, which switch the title island
    // into the find field. It is also read by the swipe handler so a left swipe does not open
    // metadata while searching.
    val searchOpenState = remember(item.id) { mutableStateOf(false) }
    var searchOpen by searchOpenState
    val queryState = remember(item.id) { mutableStateOf("") }
    // The current text selection or tapped highlight reported by the page. When it is non-null,
    // the floating annotation toolbar is drawn.
    var selection by remember(item.id) { mutableStateOf<ReaderSelection?>(null) }
    var selectionPreview by remember(item.id) { mutableStateOf<ReaderSelectionPreview?>(null) }
    // When this is non-null, the note picker sheet is shown. It holds the reference HTML that will
    // be appended to the chosen note.
    var pendingClipReferenceHtml by remember(item.id) { mutableStateOf<String?>(null) }
    // Present only when inserting a selection that has no saved annotation yet, so the highlight
    // can be drawn after the note append succeeds.
    var annotationDraft by remember(item.id) { mutableStateOf<ClipAnnotationDraft?>(null) }
    var previewImage by remember(item.id) { mutableStateOf<ImagePreviewRequest?>(null) }
    var shareCard by remember(item.id) { mutableStateOf<ShareCardPayload?>(null) }
    var noteInsertBusy by remember(item.id) { mutableStateOf(false) }
    // Written by the WebView find listener and read by the search field to show results such as
    // "3/12".
    val searchMatchCountState = remember(item.id) { mutableIntStateOf(0) }
    var searchMatchCount by searchMatchCountState
    val activeSearchMatchState = remember(item.id) { mutableIntStateOf(0) }
    var activeSearchMatch by activeSearchMatchState
    // Bounds of the annotations button in the top bar; the panel opens below it.
    val annotationsAnchorState = remember(item.id) { mutableStateOf<Rect?>(null) }
    // The live reader view, set in the AndroidView factory. The top-bar search and actions use the
    // same State to run find and scroll commands on it.
    val readerWebViewState = remember(item.id) { mutableStateOf<WebView?>(null) }
    var readerWebView by readerWebViewState
    var showScrollTop by remember(item.id) { mutableStateOf(false) }
    var documentTitleOpen by remember(item.id) { mutableStateOf(false) }
    val density = LocalDensity.current
    // The scroll-to-top button appears past 240dp of scroll; for example, at density 3.0 that is
    // 720 pixels of scrollY.
    val scrollTopThresholdPx = with(density) { 240.dp.roundToPx() }
    // Image fetches run on the IO dispatcher. SupervisorJob keeps one failed fetch from cancelling
    // its siblings, and the whole scope is cancelled when the item changes or leaves.
    val imageLoadScope = remember(item.id) {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
    // A synchronized set because image requests are seen on WebView threads while fetches finish
    // on IO threads. The client uses it to skip a second fetch of the same image.
    val imageLoadDedup = remember(item.id) { Collections.synchronizedSet(mutableSetOf<String>()) }
    // Shared with the WebViewClient as a flag that the document is still on screen. It is set
    // false on dispose so background work still running can tell the item is gone.
    val documentActive = remember(item.id) { AtomicBoolean(true) }
    // At most three missing images are fetched at once; finished fetches share one reload.
    val assetFetchGate = remember(item.id) { Semaphore(3) }
    // Shared with the client so several finished fetches can request just one reload of the page.
    val assetReloadScheduled = remember(item.id) { AtomicBoolean(false) }

    // Runs when item.id changes or the screen leaves composition. The flag is cleared first, then
    // pending fetches are cancelled and the dedup set is emptied, so a later visit to the item
    // fetches again.
    DisposableEffect(item.id) {
        onDispose {
            documentActive.set(false)
            imageLoadScope.cancel()
            imageLoadDedup.clear()
        }
    }

    // Clears both the Compose selection state and the selection inside the WebView. Every toolbar
    // action that closes the toolbar goes through here.
    fun clearReaderSelection() {
        selection = null
        selectionPreview = null
        (readerWebView as? ReaderWebView)?.clearSelection()
    }

    // The panel is anchored under the button bounds captured by the top bar. Until those bounds
    // are known it falls back to Rect.Zero, and editing is allowed only for non-deleted items when
    // the account has write access.
    if (annotationsVisible) {
        ReaderAnnotationsPanel(
            item.annotations,
            annotationsAnchorState.value ?: Rect.Zero,
            item.deletedAt == null && state.account.writeAccess,
            { annotationsVisible = false },
            { annotation ->
                annotationsVisible = false
                (readerWebView as? ReaderWebView)?.let { view ->
                    view.postDelayed({
                        // Scrolling is posted 48 ms after the panel closes. A missing position
                        // becomes -1, so the page has to locate the annotation by its id and
                        // quote.
                        view.scrollToAnnotation(annotation.id, annotation.quote, annotation.position ?: -1)
                    }, 48L)
                }
            },
            { annotation ->
                (readerWebView as? ReaderWebView)?.removeAnnotationHighlight(annotation.id)
                // The highlight is removed from the page before the delete is sent, so it
                // disappears at once.
                viewModel.deleteAnnotation(item, annotation.id)
            }
        )
    }

    // Re-clipping is offered only for clips, and opening the source only when the item has a URL.
    // In both cases the sheet is closed before the action runs.
    if (metadataOpen) {
        val onReclip: (() -> Unit)? = if (item.kind == ContentKind.CLIP) {
            {
                metadataOpen = false
                viewModel.reclip(item.id)
            }
        } else {
            null
        }
        val onOpenUrl: (() -> Unit)? = item.url?.let { url ->
            {
                metadataOpen = false
                // runCatching swallows a failed launch, such as when no app can handle the URL, so
                // the tap simply does nothing.
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
        }
        ContentMetadataSheet(
            item,
            viewModel,
            { metadataOpen = false },
            onReclip,
            onOpenUrl,
            { viewModel.toggleContentStar(item) }
        )
    }

    // True while either a new clip or a re-clip is loading. It disables the quick clip button and
    // switches its label.
    val clipping = state.clipLoading || state.reclipLoading
    // Clips the URL on the clipboard when there is one, otherwise opens the clip dialog.
    val onClipFromClipboard: () -> Unit = {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clipboardText = clipboard?.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(context)
            ?.toString()
        val clipboardUrl = runCatching { ArticleClipper.normalizeUrl(clipboardText ?: "") }.getOrNull()
        if (clipboardUrl != null) {
            viewModel.clipUrl(clipboardUrl)
        } else {
            viewModel.openClipDialog()
        }
    }

    // Shown while reference HTML is pending. Its three callbacks handle dismiss, pick a note, and
    // cancel just the busy overlay. Dismissing drops the draft and the selection without touching
    // the page.
    pendingClipReferenceHtml?.let { referenceHtml ->
        NotePickerSheet(
            viewModel,
            {
                pendingClipReferenceHtml = null
                annotationDraft = null
                noteInsertBusy = false
                clearReaderSelection()
            },
            { note ->
                val draft = annotationDraft
                // A highlight is drawn only when the append succeeded and a draft exists, meaning
                // the selection had no saved annotation. An existing record already has its
                // highlight on the page.
                viewModel.appendClipReference(item, note.id, referenceHtml, draft) { appended ->
                    if (appended && draft != null) {
                        (readerWebView as? ReaderWebView)?.applyAnnotationHighlight(
                            draft.id,
                            draft.quote,
                            draft.position,
                            draft.color,
                            !draft.note.isNullOrBlank()
                        )
                    }
                    clearReaderSelection()
                }
                // These resets run right after the append is started, not after it finishes, so
                // the sheet and busy overlay close at once.
                pendingClipReferenceHtml = null
                annotationDraft = null
                noteInsertBusy = false
            },
            { noteInsertBusy = false }
        )
    }

    val background = MaterialTheme.colorScheme.background
    // The compact bar is a fixed 50dp. The full bar adds 9dp to the shared reader top bar height.
    val topBarHeight = if (compactTopBar) 50.dp else ReaderTopBarHeight + 9.dp
    val horizontalInset = 8.dp
    // The page is padded under the status bar plus the top bar, plus 12dp more. Only the dp number
    // is kept; for example, 24dp + 50dp + 12dp gives 86, which goes to the HTML and the toolbar.
    val topContentInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + topBarHeight
    val readerTopInset = (topContentInset + 12.dp).value.roundToInt()
    Box(Modifier
        .fillMaxSize()
        .background(background)) {
        MojiGlassTopBar(
            Modifier.align(Alignment.TopCenter).zIndex(1f),
            background
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(topBarHeight)
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (showBack) {
                    // Back is shown only when requested. Its click handler comes from
                    // ContentDetailNavigateBack.
                    MojiTopBarIsland(Modifier.size(40.dp), CircleShape, false, null, ContentDetailNavigateBack(viewModel)) {
                        Icon(MaterialIcons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
                // The title island fills the remaining width. While searching it has no
                // description and no click, so taps reach the find field instead of opening the
                // full-title dialog.
                MojiTopBarIsland(
                    Modifier.weight(1f).height(42.dp),
                    RoundedCornerShape(16.dp),
                    false,
                    if (searchOpen) null else "查看完整标题",
                    if (searchOpen) null else { { documentTitleOpen = true } }
                ) {
                    // While searching, the title island holds the find-in-page field; otherwise the
                    // title. Every keystroke starts a new asynchronous find, and the counts arrive
                    // later through the find listener.
                    ReaderTitleSearchMorph(
                        searchOpenState,
                        queryState,
                        activeSearchMatchState,
                        searchMatchCountState,
                        readerWebViewState,
                        item
                    )
                }
                // The action buttons fade and shrink away while search is open, giving the search
                // field the whole bar.
                AnimatedVisibility(
                    visible = !searchOpen,
                    enter = fadeIn(tween(150)) + expandHorizontally(tween(180)),
                    exit = fadeOut(tween(100)) + shrinkHorizontally(tween(160))
                ) {
                    ReaderTopBarActions(
                        queryState,
                        searchMatchCountState,
                        activeSearchMatchState,
                        readerWebViewState,
                        searchOpenState,
                        item,
                        annotationsAnchorState,
                        annotationsVisibleState
                    )
                }
            }
        }
        // Any key change rebuilds the HTML, which changes the document state and reloads the page.
        // The imported font file is keyed by name, and readerTopInset is included so a change in
        // status bar or top bar height moves the content.
        val html = remember(
            item.id, item.kind, item.title, item.url, item.source, item.deletedAt, item.contentHtml, item.memo,
            searchQuery, noteAnnotationIdsByTitle, darkTheme, state.themePalette, state.readerFontSize,
            state.readerLineHeight, state.readerParagraphSpacing, state.readerWidth, state.readerFontFamily,
            state.readerImportedFontId, importedFontFile?.name, readerTopInset
        ) {
            // The seventh argument is true only for clips that are not deleted, the same condition
            // that shows the quick clip button.
            articleHtml(
                item,
                searchQuery,
                huaweiThemeFontVersion(),
                noteAnnotationIdsByTitle,
                darkTheme,
                state.themePalette,
                item.kind == ContentKind.CLIP && item.deletedAt == null,
                state.readerFontSize,
                state.readerLineHeight,
                state.readerParagraphSpacing,
                state.readerWidth,
                state.readerFontFamily,
                importedFontFile,
                readerTopInset
            )
        }
        Box(Modifier
            .fillMaxSize()
            .padding(start = horizontalInset, end = horizontalInset)) {
            val readerShape = RoundedCornerShape(
                topStart = MojiTokens.radiusLarge,
                topEnd = MojiTokens.radiusLarge
            )
            // Keying on the item id gives each item a fresh AndroidView, so the factory runs again
            // with new bridges and a client tied to that item's scope and flags.
            key(item.id) {
                AndroidView(
                    factory = { viewContext: Context ->
                        ReaderWebView(viewContext).apply {
                            // When the native selection mode starts, the page is asked 120 ms
                            // later to report its selection. The script checks that the function
                            // exists first, and its result is ignored.
                            onSelectionMode = {
                                postDelayed({
                                    evaluateJavascript(
                                        "window.MojiEmitSelection?(window.MojiEmitSelection(),'called'):'missing';",
                                        null
                                    )
                                }, 120L)
                            }
                            onPointerUp = {
                                evaluateJavascript("window.MojiPointerUp && window.MojiPointerUp();", null)
                            }
                            // JavaScript is enabled before the bridges are added, so the page
                            // scripts can call them.
                            settings.javaScriptEnabled = true
                            // Registered as MojiAnnotation. Its three callbacks report a plain
                            // selection, a selection preview, and a tap on an existing annotation.
                            addJavascriptInterface(
                                ClipSelectionBridge(
                                    { nextSelection -> selection = nextSelection },
                                    { preview ->
                                        (readerWebView as? ReaderWebView)?.setSelectionPreviewActive(preview != null)
                                        // A preview replaces any plain selection, and the view is
                                        // told whether a preview is active.
                                        selectionPreview = preview
                                        selection = null
                                    },
                                    { annotationId, preview ->
                                        val view = readerWebView as? ReaderWebView
                                        // A tapped annotation becomes a selection with an empty
                                        // quote, position 0 and the preview's bounds. The toolbar
                                        // below then finds the record by its id and uses that
                                        // record's quote.
                                        view?.setSelectionPreviewActive(true)
                                        view?.dismissSelectionActionMode()
                                        val bounds = selectionBounds(preview)
                                        selectionPreview = preview
                                        selection = ReaderSelection(
                                            "",
                                            0,
                                            bounds.left,
                                            bounds.top,
                                            bounds.width,
                                            bounds.height,
                                            annotationId
                                        )
                                    }
                                ),
                                "MojiAnnotation"
                            )
                            // Registered as MojiImage. A tapped image opens the preview dialog
                            // with the page's image list and the tapped index.
                            addJavascriptInterface(
                                ImageOpenBridge { items, index ->
                                    previewImage = ImagePreviewRequest(items, index)
                                },
                                "MojiImage"
                            )
                            // DOM storage, content and file access, and zoom controls are turned
                            // off. Local assets are served through the WebViewClient instead.
                            settings.domStorageEnabled = false
                            settings.allowContentAccess = false
                            settings.allowFileAccess = false
                            settings.builtInZoomControls = false
                            setBackgroundColor(backgroundArgb)
                            // Find results arrive asynchronously after each search. The zero-based
                            // ordinal is shown one-based and clamped; for example, ordinal 2 of 5
                            // becomes 3, and zero matches shows 0.
                            setFindListener { activeMatchOrdinal, numberOfMatches, _ ->
                                searchMatchCount = numberOfMatches
                                activeSearchMatch = if (numberOfMatches > 0) {
                                    (activeMatchOrdinal + 1).coerceIn(1, numberOfMatches)
                                } else {
                                    0
                                }
                            }
                            // Serves moji-asset:// images from the local cache (fetching missing ones
                            // in the background), the reader fonts and clip references, and hands other
                            // links to an external app.
                            webViewClient = ReaderWebViewClient(
                                viewModel,
                                viewContext,
                                imageLoadDedup,
                                imageLoadScope,
                                importedFontFileState,
                                assetFetchGate,
                                documentActive,
                                assetReloadScheduled
                            )
                            // Publishing the view here lets the top bar, the panel and the toolbar
                            // reach it. Each AndroidView for a new item writes its own view.
                            readerWebView = this
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(readerShape)
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.66f), readerShape),
                    onRelease = { webView ->
                        webView.removeJavascriptInterface("MojiImage")
                        releaseWebView(webView, "MojiAnnotation")
                    },
                    update = { webView ->
                        webView.setBackgroundColor(backgroundArgb)
                        webView.onBodySwipeLeft = {
                            if (!searchOpen) {
                                // A left swipe on the body opens the metadata sheet only while
                                // search is closed.
                                metadataOpen = true
                            }
                        }
                        webView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                            showScrollTop = scrollY > scrollTopThresholdPx
                        }
                        showScrollTop = webView.scrollY > scrollTopThresholdPx
                        val documentState = ReaderDocumentState(
                            html,
                            searchTerms(searchQuery).firstOrNull() ?: "",
                            readerBaseUrl(item.url)
                        )
                        if (webView.tag != documentState) {
                            webView.tag = documentState
                            // The base URL comes from the item's URL, so relative links and asset
                            // requests resolve against it. The data is UTF-8 HTML with no history
                            // URL.
                            webView.loadDataWithBaseURL(
                                documentState.baseUrl,
                                documentState.html,
                                "text/html",
                                "utf-8",
                                null
                            )
                        }
                    }
                )
            }
            // The quick clip button shows only for clips that are not deleted, and it is disabled
            // while clipping is in progress.
            if (item.kind == ContentKind.CLIP && item.deletedAt == null) {
                ContentQuickActionButton(
                    MaterialIcons.Default.ContentCut,
                    if (clipping) "剪藏中…" else "剪藏",
                    !clipping,
                    clipping,
                    Modifier
                        .align(Alignment.BottomEnd)
                        .navigationBarsPadding()
                        .padding(end = 20.dp, bottom = 18.dp),
                    { onClipFromClipboard() }
                )
            }
            // The button hides at once when tapped, and the page itself scrolls smoothly to the
            // top.
            if (showScrollTop) {
                OutlinedButton(
                    onClick = {
                        showScrollTop = false
                        readerWebView?.evaluateJavascript("window.scrollTo({ top: 0, behavior: 'smooth' });", null)
                    },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .navigationBarsPadding()
                        .padding(end = 20.dp, bottom = 74.dp)
                        .height(38.dp),
                    shape = MaterialTheme.shapes.small,
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                        contentColor = MaterialTheme.colorScheme.primary
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    contentPadding = PaddingValues(horizontal = 12.dp)
                ) {
                    Icon(MaterialIcons.Default.KeyboardArrowUp, contentDescription = null)
                }
            }
            // The saved record is found by annotation id first, then by a matching quote. The
            // quote falls back to the live selection when the record's quote is blank, and actions
            // that need text are enabled only when the quote is not blank.
            selection?.let { currentSelection ->
                val record = item.annotations.firstOrNull { it.id == currentSelection.annotationId }
                    ?: item.annotations.firstOrNull { annotationMatchesSelection(it.quote, currentSelection.quote) }
                val quote = record?.quote?.takeUnless { it.isBlank() } ?: currentSelection.quote
                val configuration = context.resources.configuration
                // Callbacks follow this order: dismiss, copy, color, save note, insert into note,
                // share, remove highlight, remove note. The width allowed for the toolbar is the
                // screen width minus both 8dp insets.
                AnnotationFloatingToolbar(
                    currentSelection,
                    record,
                    item.deletedAt == null && state.account.writeAccess,
                    quote.isNotBlank(),
                    configuration.screenWidthDp - horizontalInset.value * 2f,
                    configuration.screenHeightDp.toFloat(),
                    readerTopInset.toFloat(),
                    { clearReaderSelection() },
                    {
                        // Copies the resolved quote, which may be the record's quote rather than
                        // the live selection, then closes the toolbar.
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        clipboard?.setPrimaryClip(ClipData.newPlainText("墨集选中文字", quote))
                        Toast.makeText(context, "已复制选中文字", Toast.LENGTH_SHORT).show()
                        clearReaderSelection()
                    },
                    { chosenColor ->
                        val view = readerWebView as? ReaderWebView
                        // Recoloring keeps the record's note and sends an extra false flag. A new
                        // selection gets a random id, is highlighted on the page first and then
                        // saved with no note, and the toolbar stays open.
                        if (record != null) {
                            view?.applyAnnotationHighlight(
                                record.id,
                                record.quote,
                                record.position ?: -1,
                                chosenColor,
                                !record.note.isNullOrBlank()
                            )
                            viewModel.updateAnnotation(item, record.id, record.note, chosenColor, false)
                        } else if (currentSelection.quote.isNotBlank()) {
                            val annotationId = UUID.randomUUID().toString()
                            view?.applyAnnotationHighlight(
                                annotationId,
                                currentSelection.quote,
                                currentSelection.position,
                                chosenColor,
                                false
                            )
                            viewModel.annotateClip(
                                item,
                                currentSelection.quote,
                                null,
                                chosenColor,
                                currentSelection.position,
                                annotationId,
                                false
                            )
                        }
                    },
                    { note, _ ->
                        val view = readerWebView as? ReaderWebView
                        // For an existing record the color stays the record's own, where "none"
                        // means note only. If the note and color together carry no content, the
                        // annotation is deleted instead of updated.
                        if (record != null) {
                            val color = record.color.takeIf { it != "none" } ?: "none"
                            if (!hasAnnotationContent(note, color)) {
                                view?.removeAnnotationHighlight(record.id)
                                viewModel.deleteAnnotation(item, record.id)
                                clearReaderSelection()
                            } else {
                                view?.applyAnnotationHighlight(
                                    record.id,
                                    record.quote,
                                    record.position ?: -1,
                                    color,
                                    !note.isNullOrBlank()
                                )
                                viewModel.updateAnnotation(item, record.id, note, color)
                            }
                        } else if (currentSelection.quote.isNotBlank()) {
                            // A new selection is saved only when the note has text, as a note-only
                            // annotation. A blank note leaves the selection open and saves
                            // nothing.
                            if (!note.isNullOrBlank()) {
                                val annotationId = UUID.randomUUID().toString()
                                view?.applyAnnotationHighlight(
                                    annotationId,
                                    currentSelection.quote,
                                    currentSelection.position,
                                    "none",
                                    true
                                )
                                viewModel.annotateClip(
                                    item,
                                    currentSelection.quote,
                                    note,
                                    "none",
                                    currentSelection.position,
                                    annotationId
                                )
                                clearReaderSelection()
                            }
                        }
                    },
                    { note, chosenColor ->
                        val annotationId = record?.id ?: UUID.randomUUID().toString()
                        val color = record?.color ?: if (!note.isNullOrBlank()) "none" else chosenColor
                        annotationDraft = if (record == null && currentSelection.quote.isNotBlank()) {
                            ClipAnnotationDraft(annotationId, currentSelection.quote, note, color, currentSelection.position)
                        } else {
                            null
                        }
                        // Setting the reference HTML opens the note picker on the next
                        // composition. The busy flag covers the reader until the picker finishes
                        // or is dismissed.
                        noteInsertBusy = true
                        pendingClipReferenceHtml = buildClipReferenceHtml(item, quote, note, color, annotationId)
                    },
                    { note, _ ->
                        if (quote.isNotBlank()) {
                            // The share note comes from the argument, then from the record's note.
                            // Its presence sets the card type to annotation instead of highlight,
                            // and the time is the record's creation time or now.
                            val shareNote = note?.takeIf { it.isNotBlank() }
                                ?: record?.note?.takeIf { it.isNotBlank() }
                            shareCard = ShareCardPayload(
                                quote,
                                item.title,
                                shareNote,
                                item.source,
                                item.url,
                                if (shareNote != null) "annotation" else "highlight",
                                createdAt = record?.createdAt ?: System.currentTimeMillis(),
                                referralLink = state.account.campaign?.referralLink
                            )
                        }
                        clearReaderSelection()
                    },
                    {
                        val view = readerWebView as? ReaderWebView
                        // Removing the highlight from a colored record that has a note turns it
                        // into a note-only annotation. With no note, the annotation is deleted. A
                        // record that is already note only is left as it is, and the toolbar stays
                        // open.
                        if (record != null) {
                            val hasNote = !record.note.isNullOrBlank()
                            val noteOnly = record.color == "none"
                            if (!noteOnly && hasNote) {
                                view?.applyAnnotationHighlight(
                                    record.id,
                                    record.quote,
                                    record.position ?: -1,
                                    "none",
                                    true
                                )
                                viewModel.updateAnnotation(item, record.id, record.note, "none")
                            } else if (!noteOnly) {
                                view?.removeAnnotationHighlight(record.id)
                                viewModel.deleteAnnotation(item, record.id)
                                clearReaderSelection()
                            }
                        } else {
                            clearReaderSelection()
                        }
                    },
                    {
                        val view = readerWebView as? ReaderWebView
                        // Removing the note keeps a colored highlight and clears its note by
                        // passing null. A note-only record is deleted, since nothing would remain.
                        if (record != null) {
                            if (record.color != "none") {
                                view?.applyAnnotationHighlight(
                                    record.id,
                                    record.quote,
                                    record.position ?: -1,
                                    record.color,
                                    false
                                )
                                viewModel.updateAnnotation(item, record.id, null, record.color)
                            } else {
                                view?.removeAnnotationHighlight(record.id)
                                viewModel.deleteAnnotation(item, record.id)
                                clearReaderSelection()
                            }
                        } else {
                            clearReaderSelection()
                        }
                    }
                )
            }
            // The empty click handler takes the taps, so the reader cannot be touched while the
            // note picker is being prepared.
            if (noteInsertBusy) {
                // Blocks touches on the reader while the note picker is being prepared.
                Box(
                    Modifier
                        .fillMaxSize()
                        .clickable { },
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(Modifier.size(30.dp))
                }
            }
        }
    }
    // These dialogs are drawn after the reader Box, so they sit above the whole screen.
    previewImage?.let { request ->
        ImagePreviewDialog(request, viewModel.repository) { previewImage = null }
    }
    shareCard?.let { payload ->
        ShareCardDialog(payload, darkTheme) { shareCard = null }
    }
    if (documentTitleOpen) {
        DocumentTitleDialog(item.title) { documentTitleOpen = false }
    }
}

/** Detaches a reader WebView when it leaves the screen: its bridges, any load, then the view. */
internal fun releaseWebView(webView: WebView, vararg interfaceNames: String) {
    // Each named bridge is removed before loading stops and the view is destroyed, so the page
    // cannot call into Kotlin while it is being torn down.
    interfaceNames.forEach { webView.removeJavascriptInterface(it) }
    webView.stopLoading()
    webView.destroy()
}
