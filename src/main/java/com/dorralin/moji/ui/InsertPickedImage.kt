/*
 * Reads a picked image URI on the IO dispatcher, prepares it through EditorImageProcessor,
 * persists the result via the repository, then asks the controller to insert it into the note.
 * Each failure stage shows a toast and returns early without touching the draft. flushDraft is
 * launched on the given scope only after the controller reports a successful insertion, so the
 * flushed body includes the new image.
 */
package com.dorralin.moji.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.ContentItem
import com.dorralin.moji.data.EditorImagePrepareResult
import com.dorralin.moji.data.EditorImageProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun insertPickedImage(
    context: Context,
    viewModel: MojiViewModel,
    uri: Uri,
    controller: NoteEditorController,
    mime: String,
    scope: CoroutineScope,
    titleState: MutableState<String>,
    bodyState: MutableState<String>,
    item: ContentItem,
    dirtyState: MutableState<Boolean>,
    dirtyVersion: MutableLongState,
    savedVersion: MutableLongState,
    bodyLimitWarningShown: MutableState<Boolean>,
) {
    val prepared = withContext(Dispatchers.IO) {
        // Any exception while opening or reading the stream becomes null, and a provider that
        // returns no stream also yields null.
        val bytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
        if (bytes == null || bytes.isEmpty()) null
        else EditorImageProcessor.prepare(bytes, mime)
    }
    // Every non-Ready branch returns, so prepared.image below is reached only for Ready.
    when (prepared) {
        null -> {
            Toast.makeText(context, "无法读取图片", Toast.LENGTH_SHORT).show()
            return
        }
        EditorImagePrepareResult.UnsupportedFormat -> {
            Toast.makeText(context, "仅支持 JPG、PNG、GIF、WebP 或 BMP 图片", Toast.LENGTH_SHORT).show()
            return
        }
        EditorImagePrepareResult.CompressionFailed -> {
            Toast.makeText(context, "图片超过 8 MB，自动压缩失败", Toast.LENGTH_SHORT).show()
            return
        }
        is EditorImagePrepareResult.Ready -> Unit
    }
    val image = prepared.image
    val saved = viewModel.repository.persistEditorImage(image.bytes, image.mime, uri.toString())
        ?: run {
            Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show()
            return
        }
    // Falls back to a generic name when the URI has no last path segment.
    val fileName = uri.lastPathSegment ?: "image"
    controller.insertImage(saved.url, fileName) { inserted ->
        if (!inserted) {
            Toast.makeText(context, "图片插入失败，请重试", Toast.LENGTH_SHORT).show()
        } else {
            if (image.compressed) {
                Toast.makeText(context, "图片已自动压缩到 8 MB 以内", Toast.LENGTH_SHORT).show()
            }
            scope.launch {
                flushDraft(
                    titleState, bodyState, viewModel, item, context, dirtyState,
                    controller, dirtyVersion, savedVersion, bodyLimitWarningShown,
                )
            }
        }
    }
}
