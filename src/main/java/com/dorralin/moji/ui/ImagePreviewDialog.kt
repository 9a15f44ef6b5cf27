/*
 * Shows a full-screen, swipeable image viewer in a dialog and saves the image on screen.
 * ImagePreviewDialog owns the shared state: the pager, the saving flag, the pending file save, the
 * zoom lock, the loaded states keyed by URL and the confirmation flag. It passes these to
 * ImagePreviewDialogContent, which lays out the top bar and the pager. Each ImagePreviewPage loads
 * its image off the main thread through loadPreviewImage and reports the result into the state
 * map, so the save paths act on the current page's loaded state. saveActiveImage tries
 * saveImageToGallery first; when that returns false it keeps the image pending and opens the
 * system create-document picker, whose result callback writes the bytes.
 */
package com.dorralin.moji.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.dorralin.moji.data.MojiRepository
import kotlinx.coroutines.CoroutineScope
import android.content.ContentValues
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * Lays out the top bar above the pager. All shared state comes in as parameters from
 * ImagePreviewDialog, and activeState is the current page's entry, already looked up there.
 */
@Composable
private fun ImagePreviewDialogContent(
    activeItem: ImagePreviewItem,
    onDismiss: () -> Unit,
    activeState: ImagePreviewState,
    scope: CoroutineScope,
    context: Context,
    createDocument: ManagedActivityResultLauncher<String, Uri?>,
    pagerState: PagerState,
    statusBarTopPadding: Dp,
    items: List<ImagePreviewItem>,
    saving: MutableState<Boolean>,
    pendingDocumentSave: MutableState<ImagePreviewState.Ready?>,
    zoomed: MutableState<Boolean>,
    repository: MojiRepository,
    loadedStates: MutableState<Map<String, ImagePreviewState>>,
    showSaveConfirm: MutableState<Boolean>,
) {
    // Falls back from title to alt text, then to a fixed label when both are blank.
    val title = activeItem.title.ifBlank { activeItem.alt.ifBlank { "图片" } }
    val saveBusy = saving.value
    val isReady = activeState is ImagePreviewState.Ready

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xF21A1D1B)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The hint is rebuilt on each recomposition, so the counter follows currentPage as the
        // user swipes.
        val topHint = buildString {
            if (items.size > 1) {
                // The counter is 1-based, so page 0 of three items reads "1 / 3"; it appears only
                // when there is more than one item.
                append("${pagerState.currentPage + 1} / ${items.size} · 左右滑动切换 · ")
            }
            append("双指缩放 · 双击还原 · 长按保存到相册")
        }
        // Saving stays disabled until the current page's image has finished loading.
        ImagePreviewTopBar(
            title = title,
            hint = topHint,
            saving = saveBusy,
            onClose = onDismiss,
            onSave = { saveActiveImage(activeState, scope, createDocument, saving, context, pendingDocumentSave) },
            saveEnabled = isReady,
        )
        // Pager swiping is turned off while zoomed, so one-finger pans on an enlarged image are
        // not taken as page swipes.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(bottom = statusBarTopPadding)
                .clipToBounds(),
            userScrollEnabled = !zoomed.value,
        ) { page ->
            val item = items[page]
            // A long press asks for confirmation before saving, while the top bar's save button
            // saves at once; both act on the current page's activeState, not this page's item.
            ImagePreviewPage(
                item = item,
                repository = repository,
                onDismiss = onDismiss,
                onSave = { requestSaveConfirmation(activeState, saving, showSaveConfirm) },
                onStateReady = { newState ->
                    loadedStates.value = loadedStates.value + (item.url to newState)
                },
                onZoomStateChanged = { next ->
                    // Only the page currently shown may lock pager scrolling
                    if (pagerState.currentPage == page) {
                        zoomed.value = next
                    }
                },
            )
        }
    }
}

/**
 * Unpacks a Ready state into the bytes, MIME type and file name that saveImageToGallery takes.
 */
private suspend fun saveSavedImage(
    context: Context,
    state: ImagePreviewState.Ready,
): Boolean = saveImageToGallery(context, state.bytes, state.mime, state.fileName)

/**
 * Full-screen preview of the images a page opened, starting at request.initialIndex. Each page
 * loads its image through the repository; the current page's image can be saved to the gallery,
 * and when that fails the user picks a file instead.
 */
@Composable
fun ImagePreviewDialog(request: ImagePreviewRequest, repository: MojiRepository, onDismiss: () -> Unit) {
    val items = request.items
    // With no items nothing is drawn and onDismiss is not called, so the caller's request stays as
    // it was.
    if (items.isEmpty()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // initialIndex is clamped into range. For example, 7 with three items opens page 2, and -1
    // opens page 0.
    val pagerState = rememberPagerState(initialPage = request.initialIndex.coerceIn(0, items.lastIndex)) { items.size }
    val saving = remember { mutableStateOf(false) }
    val pendingDocumentSave = remember { mutableStateOf<ImagePreviewState.Ready?>(null) }
    val zoomed = remember { mutableStateOf(false) }
    // Maps each URL to its load result as pages report. A URL with no report yet reads as Loading,
    // and items sharing a URL share one entry.
    val loadedStates = remember { mutableStateOf<Map<String, ImagePreviewState>>(emptyMap()) }
    val showSaveConfirm = remember { mutableStateOf(false) }
    // The picker's result arrives here. The pending image and the busy flag are cleared before
    // anything else, so a cancelled picker (null uri) just ends the save with no message.
    val createDocument = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/*")) { uri ->
        val pending = pendingDocumentSave.value
        pendingDocumentSave.value = null
        saving.value = false
        if (uri != null && pending != null) {
            val written = runCatching {
                // Mode "wt" truncates any existing file. A null stream or any exception counts as
                // a failed write.
                context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(pending.bytes) } != null
            }.getOrDefault(false)
            Toast.makeText(context, if (written) "图片已保存" else "保存失败", Toast.LENGTH_SHORT).show()
        }
    }
    val activeItem = items[pagerState.currentPage.coerceIn(0, items.lastIndex)]
    // Until the current page reports, its state is Loading, which keeps both save paths inactive.
    val activeState = loadedStates.value[activeItem.url] ?: ImagePreviewState.Loading
    // The status bar height is read here and used as the pager's bottom padding in the content.
    val statusBarTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // usePlatformDefaultWidth = false lets the dialog span the full screen width instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().testTag("image-preview")) {
            ImagePreviewDialogContent(
                activeItem, onDismiss, activeState, scope, context, createDocument, pagerState,
                statusBarTopPadding, items, saving, pendingDocumentSave, zoomed, repository,
                loadedStates, showSaveConfirm,
            )
            // The confirmation is drawn in the same Box, above the content. Confirming runs the
            // same saveActiveImage path as the top bar's button.
            if (showSaveConfirm.value) {
                MojiAlertDialog(
                    onDismissRequest = { showSaveConfirm.value = false },
                    title = { Text("保存图片") },
                    text = { Text("将这张图片保存到相册？") },
                    confirmButton = {
                        TextButton(onClick = {
                            showSaveConfirm.value = false
                            saveActiveImage(activeState, scope, createDocument, saving, context, pendingDocumentSave)
                        }) { Text("保存") }
                    },
                    dismissButton = { TextButton(onClick = { showSaveConfirm.value = false }) { Text("取消") } },
                )
            }
        }
    }
}

@Composable
private fun ImagePreviewTopBar(
    title: String,
    hint: String,
    saving: Boolean,
    onClose: () -> Unit,
    onSave: () -> Unit,
    saveEnabled: Boolean,
) {
    // statusBarsPadding pushes the row below the status bar inset.
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White) }
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(hint, color = Color.White.copy(alpha = 0.66f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // While saving, a spinner replaces the save button, so the bar offers no second save.
        // While disabled, the icon is drawn at 40% alpha.
        if (saving) {
            CircularProgressIndicator(Modifier.padding(12.dp).size(22.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            IconButton(onClick = onSave, enabled = saveEnabled) {
                Icon(Icons.Default.FileDownload, contentDescription = "保存图片", tint = Color.White.copy(alpha = if (saveEnabled) 1f else 0.4f))
            }
        }
    }
}

@Composable
private fun ImagePreviewPage(
    item: ImagePreviewItem,
    repository: MojiRepository,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    onStateReady: (ImagePreviewState) -> Unit,
    onZoomStateChanged: (Boolean) -> Unit,
) {
    // The state and transform values are keyed by item.url, so a page reused for another URL
    // starts again at Loading, scale 1 and no offset.
    val state = remember(item.url) { mutableStateOf<ImagePreviewState>(ImagePreviewState.Loading) }
    // pointerInput installs the long-press handler once per URL. rememberUpdatedState lets that
    // handler still call the latest onSave, which holds the current activeState.
    val currentOnSave = rememberUpdatedState(onSave)
    // The load runs on the IO dispatcher and is cancelled if the URL changes or the page leaves
    // composition. The result updates this page and is reported to the dialog's map.
    LaunchedEffect(item.url) {
        val loaded = withContext(Dispatchers.IO) { loadPreviewImage(item, repository) }
        state.value = loaded
        onStateReady(loaded)
    }
    val scale = remember(item.url) { mutableFloatStateOf(1f) }
    val offsetX = remember(item.url) { mutableFloatStateOf(0f) }
    val offsetY = remember(item.url) { mutableFloatStateOf(0f) }
    // Scale is clamped to the range 1 to 5. For example, scale 4 with a pinch of 1.5 gives 6,
    // which is clamped to 5. Pan offsets are not clamped. Any scale above 1.01 counts as zoomed
    // and stops pager swiping.
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1f, 5f)
        offsetX.floatValue += panChange.x
        offsetY.floatValue += panChange.y
        onZoomStateChanged(scale.floatValue > 1.01f)
    }
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(item.url) {
                // A single tap dismisses only when not zoomed. A double tap resets scale and
                // offsets and unlocks the pager. A long press goes through the current onSave.
                detectTapGestures(
                    onTap = { if (scale.floatValue <= 1.01f) onDismiss() },
                    onDoubleTap = {
                        scale.floatValue = 1f
                        offsetX.floatValue = 0f
                        offsetY.floatValue = 0f
                        onZoomStateChanged(false)
                    },
                    onLongPress = { currentOnSave.value() },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Failed covers every load problem, from an unknown URL scheme to bytes that do not
        // decode.
        when (val current = state.value) {
            ImagePreviewState.Loading -> CircularProgressIndicator(color = Color.White)
            ImagePreviewState.Failed -> Text("图片加载失败", color = Color.White)
            is ImagePreviewState.Ready -> Image(
                bitmap = current.bitmap.asImageBitmap(),
                contentDescription = item.alt.ifBlank { null },
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .transformable(transformState)
                    .graphicsLayer {
                        // The transform is applied in the graphics layer, so the layout size stays
                        // the same and only the drawing is scaled and moved.
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                        translationX = offsetX.floatValue
                        translationY = offsetY.floatValue
                    },
            )
        }
    }
}

/** Reads the image: saved assets through the repository, data: URLs inline, web images directly. */
private fun loadPreviewImage(item: ImagePreviewItem, repository: MojiRepository): ImagePreviewState {
    val url = item.url
    // Any exception while reading, whether I/O, network or bad Base64, becomes null through
    // runCatching and then Failed.
    val loaded: Pair<String, ByteArray>? = runCatching {
        when {
            // For asset URLs the repository is read first; fetchAsset is tried only when readAsset
            // returns null.
            url.startsWith("moji-asset://") -> repository.readAsset(url) ?: repository.webDavSync.fetchAsset(url)
            url.startsWith("data:") -> {
                // The MIME type sits between the data: prefix and the first semicolon. For
                // example, a header "data:image/webp;base64" gives image/webp, and an empty type
                // defaults to image/png. Everything after the first comma is Base64-decoded.
                val header = url.substringBefore(',')
                val mime = header.removePrefix("data:").substringBefore(';').ifBlank { "image/png" }
                mime to Base64.decode(url.substringAfter(','), Base64.DEFAULT)
            }
            url.startsWith("http://") || url.startsWith("https://") -> {
                val connection = URL(url).openConnection()
                // A missing Content-Type defaults to image/jpeg, and any parameters after the
                // semicolon are dropped.
                val mime = connection.contentType?.substringBefore(';') ?: "image/jpeg"
                mime to connection.getInputStream().use { it.readBytes() }
            }
            else -> null
        }
    }.getOrNull()
    val (mime, bytes) = loaded ?: return ImagePreviewState.Failed
    // Bytes that BitmapFactory cannot decode return Failed, so every Ready state holds a decoded
    // bitmap.
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return ImagePreviewState.Failed
    // The extension comes from substring matches on the MIME type, with jpg for anything else;
    // image/heic, for example, gets jpg.
    val extension = when {
        mime.contains("png") -> "png"
        mime.contains("gif") -> "gif"
        mime.contains("webp") -> "webp"
        else -> "jpg"
    }
    // The file name uses the load time in milliseconds, so it changes with each load, not with
    // each image.
    return ImagePreviewState.Ready(bytes, bitmap, mime, "moji-${System.currentTimeMillis()}.$extension")
}

/** Saves the shown image to the gallery; when that fails, asks for a file to write it to. */
private fun saveActiveImage(
    activeState: ImagePreviewState,
    scope: CoroutineScope,
    createDocument: ManagedActivityResultLauncher<String, Uri?>,
    saving: MutableState<Boolean>,
    context: Context,
    pendingDocumentSave: MutableState<ImagePreviewState.Ready?>,
) {
    // Only a loaded image can be saved, and the saving flag blocks a second save until the first
    // one ends.
    val ready = activeState as? ImagePreviewState.Ready ?: return
    if (saving.value) return
    saving.value = true
    // The coroutine runs on the composition's scope; the gallery write itself moves to IO inside
    // saveImageToGallery.
    scope.launch {
        if (saveSavedImage(context, ready)) {
            saving.value = false
            Toast.makeText(context, "已保存到相册", Toast.LENGTH_SHORT).show()
        } else {
            // On failure the image waits in pendingDocumentSave, and the flag stays on until the
            // create-document callback clears it. If launching the picker throws, the flag is
            // cleared here instead.
            pendingDocumentSave.value = ready
            runCatching { createDocument.launch(ready.fileName) }.onFailure { saving.value = false }
        }
    }
}

/** A long press asks first; only a loaded image that is not already being saved qualifies. */
private fun requestSaveConfirmation(
    activeState: ImagePreviewState,
    saving: MutableState<Boolean>,
    showSaveConfirm: MutableState<Boolean>,
) {
    // These are the same Ready and not-saving checks that saveActiveImage makes again when the
    // user confirms.
    if (activeState is ImagePreviewState.Ready && !saving.value) showSaveConfirm.value = true
}

/** Writes the bytes into the shared Pictures/Moji collection; false when the store refuses. */
suspend fun saveImageToGallery(context: Context, bytes: ByteArray, mime: String, fileName: String): Boolean =
    withContext(Dispatchers.IO) {
        runCatching {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, mime)
                // On Android 10 (API 29) and later, the file goes under Pictures/Moji by relative
                // path and is marked pending while it is written. Older versions get neither value
                // here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Moji")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            // A null insert result returns false from the block, and any thrown exception also
            // ends in false.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
            // written is true only if an output stream opened and the write finished without
            // throwing.
            val written = resolver.openOutputStream(uri)?.use { it.write(bytes) } != null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The pending mark is cleared after the write even when written is false.
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
            written
        }.getOrDefault(false)
    }
