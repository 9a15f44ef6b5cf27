/*
 * Orders backup files by last-modified time, newest first, by swapping the operands of the
 * comparison.
 */
package com.dorralin.moji.data

import java.io.File

/** 备份文件按修改时间从新到旧；用于 `backupBeforeSyncRestore`。 */
class BackupFileNewestFirst : Comparator<File> {
    override fun compare(
        first: File,
        second: File,
    ): Int = compareValues(second.lastModified(), first.lastModified())
}
