/*
 * IOException that requires the user to choose between uploading and restoring to set the sync
 * baseline.
 */
package com.dorralin.moji.data

import java.io.IOException

internal class SyncBaselineChoiceRequired : IOException("请先选择“上传到云端”或“从云端恢复”建立同步基线")
