package com.dorralin.moji

import android.net.Uri

internal class MojiViewModelWriteBackupApply(private val model: MojiViewModel,private val uri: Uri,private val bytes: ByteArray) {
    /**
     * Mode "wt" truncates the file, so a shorter backup leaves no stale trailing bytes.
     */
    suspend operator fun invoke(){checkNotNull(model.application.contentResolver.openOutputStream(uri,"wt")){"无法写入备份文件"}.use{it.write(bytes)}}
}
