package com.dorralin.moji

import com.dorralin.moji.data.ExportService

internal class MojiViewModelRestoreBackupApply(private val model: MojiViewModel,private val bytes: ByteArray) {
    /**
     * The backup is restored first. If restoreBytes throws, prepareAfterManualRestore is skipped.
     */
    suspend operator fun invoke(){ExportService.restoreBytes(model.repository,bytes);model.repository.prepareAfterManualRestore()}
}
