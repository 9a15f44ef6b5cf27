package com.dorralin.moji

import android.net.Uri

internal class MojiViewModelRestoreBackupBytes(private val model: MojiViewModel,private val uri: Uri) {
    /**
     * openInputStream can return null; checkNotNull turns that into IllegalStateException. The
     * whole file is read into memory.
     */
    suspend operator fun invoke() = checkNotNull(model.application.contentResolver.openInputStream(uri)){"无法读取备份文件"}.use{it.readBytes() }
}
