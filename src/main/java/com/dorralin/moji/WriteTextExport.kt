package com.dorralin.moji

import android.app.Application
import android.net.Uri

import kotlinx.coroutines.CoroutineScope

internal class WriteTextExport(
    private val viewModel: MojiViewModel,
    private val uri: Uri,
    private val text: String,
) : suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
            // "wt" truncates existing content. If openOutputStream returns null, the safe calls
            // yield null and error throws.
            viewModel.getApplication<Application>().contentResolver.openOutputStream(uri, "wt")?.bufferedWriter()?.use {
                it.write(text)
            } ?: error("无法写入导出文件")
    }
}
