package com.dorralin.moji

import com.dorralin.moji.data.ExportService

internal class MojiViewModelWriteBackupBytes(private val model: MojiViewModel) {
    /**
     * Produces the backup bytes only; this class opens no output stream.
     */
    suspend operator fun invoke() = ExportService.backupBytes(model.repository)
}
