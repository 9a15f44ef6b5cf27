/*
 * Builds the import and export settings page as two sections, each holding one card with two
 * tappable rows separated by an inset divider. Every row hands its tap straight to one of the
 * caller's callbacks, and the page's back action calls onDismiss. The page keeps no state of its
 * own.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Import and export: each row only starts its picker; what the picker returns is handled by the
 * caller (the restore waits for its confirmation there).
 */
@Composable
internal fun ImportContentSheet(
    onDismiss: () -> Unit,
    onPickFiles: () -> Unit,
    onPickFolder: () -> Unit,
    onPickBackupExport: () -> Unit,
    onPickBackupImport: () -> Unit,
) {
    MojiSecondaryPage(title = "导入导出", onDismiss = onDismiss, backLabel = "设置") {
        MojiSecondarySection(title = "导入文章", description = "支持 Markdown、HTML、TXT 等文件，或选择整个文件夹批量导入。") {
            MojiSecondarySingleCard {
                Column {
                    SettingsRow(icon = Icons.Default.FileUpload, title = "选择文件", subtitle = "可多选", onClick = onPickFiles)
                    // Inset 72dp from the start edge. The backup card's divider uses the same
                    // inset, so the two cards match.
                    HorizontalDivider(modifier = Modifier.padding(start = 72.dp), color = MaterialTheme.colorScheme.outlineVariant)
                    SettingsRow(icon = Icons.Default.Folder, title = "选择文件夹", subtitle = "导入文件夹中的全部文章", onClick = onPickFolder)
                }
            }
        }
        // The description is only a label. Nothing here backs up the current data before a
        // restore, because the restore row does nothing but call onPickBackupImport.
        MojiSecondarySection(title = "完整数据备份", description = "备份包含数据库与图片；恢复前会先自动备份当前数据。") {
            MojiSecondarySingleCard {
                Column {
                    SettingsRow(icon = Icons.Default.Save, title = "导出备份", subtitle = "保存为 zip 备份包", onClick = onPickBackupExport)
                    HorizontalDivider(modifier = Modifier.padding(start = 72.dp), color = MaterialTheme.colorScheme.outlineVariant)
                    SettingsRow(icon = Icons.Default.Restore, title = "恢复备份", subtitle = "从 zip 备份包覆盖恢复", onClick = onPickBackupImport)
                }
            }
        }
    }
}
