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

@Composable
private fun ImagePreviewDialogContent(
    activeItem: ImagePreviewItem,
    onDismiss: () -> Unit,
    activeState: ImagePreviewState,
    scope: CoroutineScope,
    context: Context,
    createDocument: ManagedActivityResultLauncher<String, Uri>,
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

private suspend fun saveSavedImage(
    context: Context,
    state: ImagePreviewState.Ready,
): Boolean = saveImageToGallery(context, state.bytes, state.mime, state.fileName)
